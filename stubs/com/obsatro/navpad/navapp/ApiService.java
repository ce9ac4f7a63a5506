/*
 * Stand-in for NavApp's API service, the navigation app that the library binds to and that can't
 * be had here. It keeps a position and answers each request from its JSON with NavApp's side of
 * the library: listener calls go back through ListenerInvocationHandler.
 */
package com.obsatro.navpad.navapp;

import android.os.IInterface;
import android.os.RemoteException;

import com.obsatro.navapp.LocationManager.LocationListener;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.TripManager.PlanListener;
import com.obsatro.navapp.internals.DataObjectInvocationHandler;
import com.obsatro.navapp.internals.ListenerInvocationHandler;
import com.obsatro.navapp.internals.NavAppClientUtils;
import com.obsatro.navapp.internals.ProxyCallbackListener;
import com.obsatro.navapp.internals.ReflectionUtils;
import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.IApiService;
import com.obsatro.navui.api.IApiServiceCallback;
import com.obsatro.navui.api.IApiSession;
import com.obsatro.navui.api.NavAppErrorCode;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiService extends IApiService.Stub {

    private final int mApiLevel;
    private int mLatitude;
    private int mLongitude;

    /**
     * @param latitude the start position's latitude in microdegrees
     * @param longitude the start position's longitude in microdegrees
     */
    public ApiService(int apiLevel, int latitude, int longitude) {
        mApiLevel = apiLevel;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * As from another process: callers go through the Proxy and a Parcel.
     */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public IApiSession getSession() {
        return getSession2(0);
    }

    @Override
    public IApiSession getSession2(int clientApiLevel) {
        return clientApiLevel > mApiLevel ? null : new Session(clientApiLevel);
    }

    private class Session extends IApiSession.Stub implements ProxyCallbackListener {

        private final int mClientApiLevel;
        private final Map<Integer, LocationListener> mLocationListeners = new HashMap<>();
        private IApiServiceCallback mCallback;

        Session(int clientApiLevel) {
            mClientApiLevel = clientApiLevel;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        public void addCallback(IApiServiceCallback callback) {
            mCallback = callback;
        }

        @Override
        public void close() {
            mLocationListeners.clear();
            mCallback = null;
        }

        @Override
        public void onReady(ApiMessage message) {
            try {
                mCallback.reply(message);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void request(ApiMessage request) throws RemoteException {
            JSONObject json = request.getObject();
            int requestId = ReflectionUtils.getRequestId(json);
            try {
                JSONArray args = json.getJSONArray("args");
                switch (json.getString("method")) {
                case "getCurrentLocation":
                    listener(LocationListener.class, requestId).onLocationChange(position());
                    break;
                case "registerLocationListener":
                    LocationListener listener = listener(LocationListener.class, requestId);
                    mLocationListeners.put(requestId, listener);
                    listener.onLocationChange(position());
                    break;
                case "unregisterLocationListener":
                    mLocationListeners.remove(requestId);
                    break;
                case "planTrip":
                    Routeable destination = (Routeable) new DataObjectInvocationHandler(
                            Routeable.class,
                            args.getJSONObject(0).optJSONObject(Routeable.class.getName()))
                            .createProxyInstance();
                    listener(PlanListener.class, requestId).onTripPlanned(destination);
                    mLatitude = NavAppClientUtils.microDegreeFromDegree(
                            destination.getLatitude());
                    mLongitude = NavAppClientUtils.microDegreeFromDegree(
                            destination.getLongitude());
                    for (LocationListener registered : mLocationListeners.values()) {
                        registered.onLocationChange(position());
                    }
                    break;
                default:
                    mCallback.onError(requestId, NavAppErrorCode.UNSUPPORTED_API.getCode());
                }
            } catch (Exception e) {
                mCallback.onException(requestId, new ApiException(e));
            }
        }

        private Routeable position() {
            return NavAppClientUtils.makeRouteableFromMicroDegrees(mLatitude, mLongitude,
                    mClientApiLevel);
        }

        private <T> T listener(Class<T> type, int requestId) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {
                    type
            }, new ListenerInvocationHandler(requestId, this, type, mClientApiLevel)));
        }
    }
}
