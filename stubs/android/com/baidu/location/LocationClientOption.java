// Stand-in for the Baidu location SDK class com.baidu.location.LocationClientOption, with the
// setters the app calls. LocationClient uses the scan span, GPS, address and simulated-GPS
// settings; the others are settings of Baidu's own service and are only kept.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    boolean isNeedAddress;
    String coorType;
    int scanSpan;
    boolean openGps;
    boolean locationNotify;
    boolean ignoreKillProcess;
    boolean ignoreCacheException;
    int wifiCacheTimeOut;
    boolean enableSimulateGps;

    public LocationClientOption() {
    }

    public void setLocationMode(LocationMode mode) {
        locationMode = mode;
    }

    public void setIsNeedAddress(boolean need) {
        isNeedAddress = need;
    }

    public void setCoorType(String type) {
        coorType = type;
    }

    /** Minimum time between reports, in ms. */
    public void setScanSpan(int span) {
        scanSpan = span;
    }

    public void setOpenGps(boolean open) {
        openGps = open;
    }

    public void setLocationNotify(boolean notify) {
        locationNotify = notify;
    }

    public void setIgnoreKillProcess(boolean ignore) {
        ignoreKillProcess = ignore;
    }

    public void SetIgnoreCacheException(boolean ignore) {
        ignoreCacheException = ignore;
    }

    public void setWifiCacheTimeOut(int timeOut) {
        wifiCacheTimeOut = timeOut;
    }

    /** false drops locations from mock providers. */
    public void setEnableSimulateGps(boolean enable) {
        enableSimulateGps = enable;
    }
}
