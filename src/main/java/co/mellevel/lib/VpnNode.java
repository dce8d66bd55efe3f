/*
 * Holds one VPN server's host, country, country code, region, city and VIP flag as a value with no
 * setters, and lets it travel between Android components as a Parcelable. The parcel constructor
 * reads the fields in the order writeToParcel writes them, and CREATOR uses that constructor to
 * rebuild single instances and creates the arrays.
 */
package co.mellevel.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VPN server as the app shows and picks it.
 */
public class VpnNode implements Parcelable {
    private String host;
    private String country;
    private String countryCode;
    private String region;
    private String city;
    private boolean vip;

    public VpnNode(String host, String country, String countryCode, String region, String city, boolean vip) {
        this.host = host;
        this.country = country;
        this.countryCode = countryCode;
        this.region = region;
        this.city = city;
        this.vip = vip;
    }

    /**
     * Must read the same fields in the same order and types as writeToParcel writes them;
     * reordering either side shifts every later value.
     */
    protected VpnNode(Parcel in) {
        host = in.readString();
        country = in.readString();
        countryCode = in.readString();
        region = in.readString();
        city = in.readString();
        vip = in.readByte() != 0;
    }

    public static final Creator<VpnNode> CREATOR = new Creator<VpnNode>() {
        @Override
        public VpnNode createFromParcel(Parcel in) {
            return new VpnNode(in);
        }

        @Override
        public VpnNode[] newArray(int size) {
            return new VpnNode[size];
        }
    };

    public String getHost() {
        return host;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public boolean isVip() {
        return vip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeString(country);
        dest.writeString(countryCode);
        dest.writeString(region);
        dest.writeString(city);
        // The flag travels as one byte, 1 for VIP and 0 otherwise, which the parcel constructor
        // turns back into a boolean with != 0.
        dest.writeByte((byte) (vip ? 1 : 0));
    }

    @Override
    public String toString() {
        // Leaves out country and city; for example host h, code DE, region Hesse and vip set gives
        // VpnNode[h, DE/Hesse, vip].
        return "VpnNode[" + host + ", " + countryCode + "/" + region + (vip ? ", vip" : "") + "]";
    }
}
