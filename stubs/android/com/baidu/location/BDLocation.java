// Stand-in for the Baidu location SDK class com.baidu.location.BDLocation: one location as
// LocationClient reports it. The coordinates are those of Android's LocationManager (WGS84, not
// shifted to the requested coordinate type); getAddrStr() is null when no address was found.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final double longitude;
    private final double latitude;
    private final String addrStr;
    private final int locType;

    BDLocation(double longitude, double latitude, String addrStr, int locType) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.addrStr = addrStr;
        this.locType = locType;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public int getLocType() {
        return locType;
    }
}
