/*
 * Base class for one host, port and protocol entry, holding measured load and speed plus a delay
 * score derived from them. updateLoad turns load and speed into delay; compareTo then sorts lower
 * delays first and puts entries without a valid delay last.
 */
package co.mellevel.lib.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Holds an combination of host, port and protocol
 */

public abstract class Port implements Serializable, Comparable {

    public String host;
    public String protocol;
    public int port;
    public String key;

    public boolean connected;
    public int load;// 百分比
    public long speed;
    /**
     * -1 marks no usable measurement and stays until updateLoad gets positive load and speed.
     */
    public long delay = -1L;


    /**
     * Casts the argument to Port, so comparing with any other type throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareDelay((Port) o);
    }

    /**
     * @param load  port load
     * @param speed ping time
     */
    public void updateLoad(int load, long speed) {
        this.load = load;
        this.speed = speed;

        // A missing or zero measure resets delay to -1, which sorts last.
        if (load <= 0 || speed <= 0) {
            this.delay = -1L;
        } else {
            // For load 40, speed 200 over udp: weight 60, baseFix 1.6, speedFix 1.6, delay 1.6 ×
            // 200 × 1.6 = 512; over tcp speedFix is 1.7, giving 578. A lower load raises weight
            // and so the factor.
            int weight = 100 - load;
            double baseFix = 1.0 + weight / 100.0;

            double portFix = 0;// 服务器端口影响: 0.0 vs 0.1
            if ("tcp".equalsIgnoreCase(protocol)) {
                portFix = 0.1;
            }

            double speedFix = baseFix + portFix;
            delay = (long) (speedFix * (speed * (speedFix)));
        }
    }

    public int compareDelay(@NonNull Port o) {
        if (delay == o.delay) {// 双方相等(都有效、都无效)
            return 0;
        } else if (delay < 0) {// 自己无效
            return 1;
        } else if (o.delay < 0) {// 对方无效
            return -1;
        } else if (delay > o.delay) {// 对方更优
            return 1;
        } else {// 自己更优
            return -1;
        }
    }

    @Override
    public String toString() {
        return "Port [host=" + host + ", proto=" + protocol
                + ", port=" + port
                + ", key=" + key
                + ", isConnect=" + connected
                + ", success=" + load
                + ", avgSpeed=" + speed
                + ", delay=" + delay + "]";
    }
}
