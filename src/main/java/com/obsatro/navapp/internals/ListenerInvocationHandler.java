/*
 * Backs a listener proxy tied to one client request. Every listener method call except toString,
 * equals and hashCode is packed into a JSON message with the stored request id and API level. The
 * message goes to the ProxyCallbackListener, and the call returns null. Two such proxies are equal
 * when they share a request id and type class, and hashCode mixes the same two fields so it agrees
 * with equals.
 */
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

public class ListenerInvocationHandler implements InvocationHandler {
    private static final String TAG = ListenerInvocationHandler.class.getSimpleName();

    private final int mClientRequestId;

    private final int mClientApiLevel;

    private final ProxyCallbackListener mProxyCallbackListener;

    private final Class<?> mTypeClass;

    public ListenerInvocationHandler(int requestId, ProxyCallbackListener proxyCallbackListener,
            Class<?> typeClass,
            int clientApiLevel) {
        this.mClientRequestId = requestId;
        this.mProxyCallbackListener = proxyCallbackListener;
        this.mTypeClass = typeClass;
        this.mClientApiLevel = clientApiLevel;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String methodName = m.getName();

        if (Log.V)
            Log.v(TAG, "invoke m[" + methodName + "]");

        if (methodName.equals("toString")) {
            return invokeToString();
        }

        if (methodName.equals("equals")) {
            return invokeEquals(args);
        }

        if (methodName.equals("hashCode")) {
            return invokeHashCode();
        }

        // Each listener call yields exactly one message, tagged with the request id given at
        // construction.
        JSONObject requestObject = ReflectionObjectBuilder.packJSONObject(mClientRequestId, m,
                args, true,
                mClientApiLevel);
        ApiMessage msg = new ApiMessage(requestObject, mClientApiLevel);
        mProxyCallbackListener.onReady(msg);

        return null;
    }

    private Object invokeHashCode() {
        // Example: request id 3 gives 17 * 31 + 3 = 530, which is then multiplied by 31 and added
        // to the type string's hash. The overflow simply wraps.
        int hash = 17;
        hash = hash * 31 + mClientRequestId;
        hash = hash * 31 + mTypeClass.toString().hashCode();
        return hash;
    }

    private Object invokeEquals(Object[] args) {
        // Anything but a proxy backed by a ListenerInvocationHandler is not equal.
        if (args[0] == null || !Proxy.isProxyClass(args[0].getClass())
                || !(Proxy.getInvocationHandler(args[0]) instanceof ListenerInvocationHandler)) {
            return false;
        }
        ListenerInvocationHandler handler = (ListenerInvocationHandler) Proxy
                .getInvocationHandler(args[0]);
        // Class objects are compared by reference, and then the request ids are compared.
        if (mTypeClass != handler.mTypeClass) {
            if (Log.V)
                Log.v(TAG, "not equal (different class-types)");

            return false;
        }
        else if (mClientRequestId != handler.mClientRequestId) {
            if (Log.V)
                Log.v(TAG, "not equal (different request-ids)");

            return false;
        }
        else {
            if (Log.V)
                Log.v(TAG, "objects are equal");

            return true;
        }
    }

    private Object invokeToString() {
        return "ListenerInvocationHandler type[" + mTypeClass.getName() + "] requestId["
                + mClientRequestId + "]";
    }
}
