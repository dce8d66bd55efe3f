/*
 * Gson-mapped subscription record whose fields bind to snake_case JSON keys through
 * SerializedName. Apart from remaining time it exposes only getters. The policy classes read
 * remaining time, the auto-renew flag and expire time, comparing expire time with epoch
 * milliseconds. The declared defaults are service type 0 and auto-renew false.
 */
package co.mellevel.lib.model;

import co.mellevel.lib.stat.bean.BaseBean;

import com.google.gson.annotations.SerializedName;

public class Subscription extends BaseBean {
    @SerializedName("expire_time")
    private long expireTime;
    @SerializedName("request_time")
    private long requestTime;
    @SerializedName("remain_time")
    private long remainTime;
    @SerializedName("service_type")
    private int serviceType = 0;
    @SerializedName("auto_renewing")
    private boolean autoRenewing = false;
    @SerializedName("product_id")
    private String productId;

    public long getExpireTime() {
        return expireTime;
    }

    public long getRemainTime() {
        return remainTime;
    }

    /**
     * The only setter; setting remaining time to 0 or less makes isSubscriptionValid fall through
     * to the expiry deadline checks.
     */
    public void setRemainTime(long remainTime) {
        this.remainTime = remainTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getProductId() {
        return productId;
    }

    public long getRequestTime() {
        return requestTime;
    }

    @Override
    public String toString() {
        return "expire_time: " + expireTime + " remain_time:" + remainTime + " auto_renewing:" + autoRenewing + " product_id:" + productId;
    }
}
