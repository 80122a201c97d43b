// Stand-in for the Baidu location SDK class com.baidu.location.LocationClient. start() hands on
// to Android's LocationManager: it asks the enabled network provider (and GPS when setOpenGps is
// on) for updates at most every scan span ms, reports the last known location of each first, and
// passes every location, as a BDLocation, to the registered listeners on the main thread. With
// setIsNeedAddress the address comes from Android's Geocoder. A provider the app has no
// permission for is skipped.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String TAG = "LocationClient";
    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
    private LocationClientOption option = new LocationClientOption();

    private final LocationListener androidListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            report(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> enabled = manager.getProviders(true);
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (!enabled.contains(provider) || (provider.equals(LocationManager.GPS_PROVIDER) && !option.openGps))
                continue;
            try {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null)
                    report(last);
                manager.requestLocationUpdates(provider, option.scanSpan, 0, androidListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.e(TAG, "no permission for " + provider);
            }
        }
    }

    private void report(Location location) {
        if (!option.enableSimulateGps && location.isFromMockProvider())
            return;
        String address = null;
        if (option.isNeedAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty())
                    address = found.get(0).getAddressLine(0);
            } catch (IOException e) {
                Log.e(TAG, "no address: " + e.getMessage());
            }
        }
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        BDLocation bdLocation = new BDLocation(location.getLongitude(), location.getLatitude(), address, type);
        for (BDAbstractLocationListener listener : listeners)
            listener.onReceiveLocation(bdLocation);
    }
}
