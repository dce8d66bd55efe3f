/*
 * Carries a bonus in seconds and in bytes as a BaseBean; getters expose both and toString prints
 * them.
 */
package co.mellevel.lib.vip.model;

import co.mellevel.lib.stat.bean.BaseBean;

public class VpnBonus extends BaseBean {
	private long bonusSeconds;
	private long bonusBytes;

	public long getBonusBytes() {
		return bonusBytes;
	}

	public long getBonusSeconds() {
		return bonusSeconds;
	}

	@Override
	public String toString() {
		return "VpnBonus{" +
				"bonusBytes=" + bonusBytes +
				", bonusSeconds=" + bonusSeconds +
				'}';
	}
}
