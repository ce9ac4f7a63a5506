/*
 * Builds the navigation client by creating one shared ClientInvocationHandler and wrapping each of
 * six service interfaces in a dynamic proxy that uses it. Every method call on any manager
 * returned by the getters therefore goes to that single handler's invoke. The getters return
 * proxies cached at construction, so repeated calls give the same instance. The make methods don't
 * involve the handler; they delegate to NavAppClientUtils to build standalone data-object proxies.
 * close() closes the shared handler behind all six managers.
 */
package com.obsatro.navapp.internals;

import android.content.Context;

import com.obsatro.navapp.Build;
import com.obsatro.navapp.Debug;
import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navapp.GeoCoder;
import com.obsatro.navapp.LocationManager;
import com.obsatro.navapp.NDSMapUpdateNetworkType;
import com.obsatro.navapp.NavAppClient;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.Track;
import com.obsatro.navapp.TripEventManager;
import com.obsatro.navapp.TripManager;
import com.obsatro.navapp.Utils;
import com.obsatro.navapp.VehicleProfile;
import com.obsatro.navui.api.util.Log;
import com.obsatro.navui.api.util.LogUtils;

import java.lang.reflect.Proxy;

public class NavAppClientImpl implements NavAppClient {

    private static final String TAG = "NavAppClientImpl";
    private final Utils mUtils;
    private final TripManager mTripManager;
    private final LocationManager mLocationManager;
    private final GeoCoder mGeoCoder;
    private final TripEventManager mTripEventManager;
    private final Debug mDebug;
    private final ClientInvocationHandler mClientInvocationHandler;

    public NavAppClientImpl(final Context context, final ErrorCallback errorCallback) {
        if (Log.D) {
            Log.d(TAG, "constructor");
        }
        LogUtils.setupLogs();
        // Must run before the createProxyInstance calls, because each one reads this field, and
        // Proxy.newProxyInstance throws NullPointerException for a null handler.
        mClientInvocationHandler = new ClientInvocationHandler(context, errorCallback);
        mUtils = (Utils) createProxyInstance(Utils.class);
        mTripManager = (TripManager) createProxyInstance(TripManager.class);
        mLocationManager = (LocationManager) createProxyInstance(LocationManager.class);
        mGeoCoder = (GeoCoder) createProxyInstance(GeoCoder.class);
        mTripEventManager = (TripEventManager) createProxyInstance(TripEventManager.class);
        mDebug = (Debug) createProxyInstance(Debug.class);
    }

    /**
     * Uses the interface's own class loader and a one-element interface array, so the proxy
     * implements exactly that interface and the cast in the constructor succeeds.
     */
    private Object createProxyInstance(Class<?> coreInterface) {
        return Proxy.newProxyInstance(coreInterface.getClassLoader(), new Class[] {
                coreInterface
        }, mClientInvocationHandler);
    }

    @Override
    public void close() {
        if (Log.D) {
            Log.d(TAG, "close");
        }
        // Only the shared handler is closed; the proxy fields keep their references to it.
        mClientInvocationHandler.close();
    }

    @Override
    public Utils getUtils() {
        return mUtils;
    }

    @Override
    public TripManager getTripManager() {
        return mTripManager;
    }

    @Override
    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    @Override
    public GeoCoder getGeoCoder() {
        return mGeoCoder;
    }

    @Override
    public TripEventManager getTripEventManager() {
        return mTripEventManager;
    }

    @Override
    public Debug getDebug() {
        return mDebug;
    }

    @Override
    public Routeable makeRouteable(double latitude, double longitude) {
        // Passes the client's current API level explicitly, while the other make methods read
        // Build.Version.API_LEVEL inside NavAppClientUtils.
        return NavAppClientUtils.makeRouteable(latitude, longitude, Build.Version.API_LEVEL);
    }

    @Override
    public VehicleProfile makeVehicleProfile() {
        return NavAppClientUtils.makeVehicleProfile();
    }

    @Override
    public Track makeTrack() {
        return NavAppClientUtils.makeTrack();
    }

    @Override
    public NDSMapUpdateNetworkType makeNetworkType() {
        return NavAppClientUtils.makeNetworkType();
    }
}
