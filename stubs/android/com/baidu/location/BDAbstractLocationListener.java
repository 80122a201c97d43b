// Stand-in for the Baidu location SDK class com.baidu.location.BDAbstractLocationListener: the
// listener LocationClient reports each location to.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
