/*
 * Receives location fixes from the Baidu location client and copies longitude, latitude and
 * address, as text, into the shared ParamsManager, where other code reads the latest values.
 */
package com.IXSANOR.WatermarkNet.Functions;

import android.content.Context;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;

/**
 * Keeps the latest fix, which the requests send as longitude and latitude.
 */
public class MyLocationListener extends BDAbstractLocationListener {
    private Context context = null;

    public MyLocationListener(Context context) {
        this.context = context;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A null fix is ignored, so the coordinates stored last remain.
        if (location == null) {
            return;
        }
        ParamsManager.get(context)._Longitude = Double.toString(location.getLongitude());
        ParamsManager.get(context)._Latitude = Double.toString(location.getLatitude());
        // A fix that has no address keeps the address stored before.
        if (location.getAddrStr() != null) {
            ParamsManager.get(context)._Address = location.getAddrStr();
        }
    }
}
