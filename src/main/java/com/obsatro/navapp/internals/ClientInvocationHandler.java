package com.obsatro.navapp.internals;

import android.content.Context;

import com.obsatro.navapp.Build;
import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navapp.NavAppClient;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Handles the transaction of an API method request on the client side. An {@code invoke()} call on
 * an interface method of the generated {@code Proxy} class is routed through this specific
 * {@code ClientInvocationHandler}. It will send an API (JSON) message over the service client to
 * the server. The return value of the {@code invoke()} is (almost) always {@code null}. When the
 * server wants to send data (using callbacks) to the client, the server sends a message to the
 * client, it will process the message and trigger a callback on the interface implementation
 * provided by the client.
 */
public class ClientInvocationHandler implements InvocationHandler, RequestClient.ClientRequestCallback {
    private static final String TAG = ClientInvocationHandler.class.getSimpleName();

    private final RequestClient mServiceClient;

    private final ClientCallbackRegistry mCallbackRegistry = new ClientCallbackRegistry();

    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    /**
     * Builds, initialises and owns its own service client, which close() later closes.
     */
    public ClientInvocationHandler(Context context, ErrorCallback errorCallback) {
        mServiceClient = new ApiServiceClient(context, errorCallback);
        mServiceClient.init();
        mServiceClient.registerClientRequestCallback(this);
    }

    /**
     * Takes the client as given; init() is not called here, so the caller must prepare it.
     */
    public ClientInvocationHandler(RequestClient serviceClient) {
        mServiceClient = serviceClient;
        mServiceClient.registerClientRequestCallback(this);
    }

    /**
     * Frees up stored references to asynchronous callbacks and other members required to setup the
     * client. Any invocations after a {@link ClientInvocationHandler#close()} is triggered will
     * result in a no-operation. In other words, a {@code null} value will be returned immediately.
     */
    public void close() {
        if (!mClosed.getAndSet(true)) {
            mServiceClient.close();
            mCallbackRegistry.close();
        }
    }

    /**
     * Called for every method invoked on the proxy this handler is attached to. The passed method
     * call parameters are converted to a JSON object and transferred to the server using the
     * service client. Before transferring, the callback listeners are registered into a callback
     * registry, such that the server can return calls using the registered client listeners.
     *
     * @param proxy The proxy interface instance being invoked.
     * @param m The method invoked on the interface.
     * @param args The arguments passed to the method invocation.
     * @return Only the {@code toString()}, {@code equals()} and {@code hashCode()} methods return a
     *         sensible value. All other invocations return {@code null}.
     * @throws Throwable An error occurred in the invocation.
     */
    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        final String methodName = m.getName();
        Object callback = null;

        // Object methods are answered before the closed check, so they keep working after close().
        if (methodName.equals("toString")) {
            return getInterfaceNameFromProxy(proxy.getClass());
        }

        if (methodName.equals("equals")) {
            // Equality is by identity only: two proxies for the same interface are never equal.
            if (args[0] == proxy) {
                return true;
            }
            else {
                return false;
            }
        }

        if (methodName.equals("hashCode")) {
            // Depends only on the interface name, so all proxies of one interface share a hash;
            // this stays consistent with the identity equals.
            return 17 * 31 + getInterfaceNameFromProxy(proxy.getClass()).hashCode();
        }

        if (!mClosed.get()) {
            // The first non-null argument of a listener class becomes the callback; every API call
            // must pass one.
            for (Object arg : args) {
                if (arg != null && ReflectionUtils.isListenerClass(arg.getClass())) {
                    callback = arg;
                    break;
                }
            }

            if (callback == null) {
                throw new IllegalArgumentException("Listener must not be null");
            }

            // Without ApiType the registry cannot tell ONESHOT from REGISTER or UNREGISTER.
            if (!m.isAnnotationPresent(ApiType.class)) {
                throw new NavAppInternalException("API (" + methodName
                        + ") is not annotated with an ApiType");
            }

            // register callback
            ApiType apiType = m.getAnnotation(ApiType.class);
            // Registering before sending means a reply that arrives quickly already finds its
            // listener.
            int requestId = mCallbackRegistry.registerCallback(apiType, callback);

            JSONObject requestObject = ReflectionObjectBuilder.packJSONObject(requestId, m, args);
            if (Log.D)
                Log.d(TAG, "serviceRequest for m[" + methodName + "] requestId[" + requestId + "]");

            // Nothing comes back here; results arrive later through onReply() with this request
            // id.
            mServiceClient.serviceRequest(new ApiMessage(requestObject, Build.Version.API_LEVEL));
        }
        else {
            if (Log.W)
                Log.w(TAG, "invoke for m[" + methodName + "] called after close - doing nothing");
        }

        // no return handling necessary
        return null;
    }

    /**
     * A reply is being received from the server which makes use of the Service/Client callback
     * logic. The 'callbackId' received from the server will be identical to the 'requestId' set by
     * the client on the callback API. Whenever the server is ready to return the client a
     * 'callback' request (with the 'callbackId') the callback logic is initialized. This
     * {@link ClientInvocationHandler} implemented
     * {@link RequestClient.ClientRequestCallback#onReply(ApiMessage)} will be called with this API
     * reply object. The 'callbackId' will be provided as a hidden argument in the JSON reply object
     * and is used to find the correct implementation of the client callback listeners. This is
     * done by the {@link ClientCallbackRegistry}.
     */
    @Override
    public void onReply(ApiMessage message) {
        JSONObject object = message.getObject();

        // The reply carries the request id issued in invoke(); the lookup below removes ONESHOT
        // entries.
        int requestId = ReflectionUtils.getRequestId(object);
        if (Log.D)
            Log.d(TAG, "onReply requestId[" + requestId + "]");

        try {
            Object callback = mCallbackRegistry.getCallback(requestId);

            if (callback != null) {
                try {
                    ReflectionInvoker.invokeReply(object, callback, Build.Version.API_LEVEL);
                } catch (Throwable t) {
                    // Internal errors are logged before the rethrow; every invocation error is
                    // rethrown, wrapped with the reply and the listener class name.
                    if (ReflectionUtils.isInternalException(t.getClass())) {
                        if (Log.E)
                            Log.e(TAG, "Internal Error when invoking Reply", t);
                    }
                    throw ReflectionUtils.createExceptionForInvokeError(t, object, callback
                            .getClass()
                            .getName());
                }
            }
            else {
                if (Log.E)
                    Log.e(TAG, "  received reply without a client callback registered requestId["
                            + requestId + "]");

                if (Log.JSON && Log.D)
                    ReflectionUtils.dumpObject(TAG, object);
            }
        } catch (IllegalArgumentException t) {
            t.printStackTrace();
        }
    }

    /**
     * An error is returned from the server. Marks this handler as closed and frees up the
     * registered callbacks.
     */
    @Override
    public void onError() {
        // Shares the closed flag with close(), so once this has run, close() does nothing, and
        // that includes not closing the service client.
        if (!mClosed.getAndSet(true))
            mCallbackRegistry.close();
    }

    /**
     * Finds the first NavAppClient method whose return type the proxy class implements and uses
     * that type's name; throws when none matches.
     */
    private static String getInterfaceNameFromProxy(Class<?> proxyClass) {
        Method[] methods = NavAppClient.class.getMethods();
        for (Method m : methods) {
            Class<?> ret = m.getReturnType();

            if (ret.isAssignableFrom(proxyClass)) {
                return ret.getName();
            }
        }

        throw new NavAppInternalException("NavAppClient does not have a method to return a '"
                + proxyClass.getName() + "'");
    }
}
