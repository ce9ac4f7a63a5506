package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;

/**
 * Takes a listener call that ListenerInvocationHandler packed, ready to send to the client.
 */
public interface ProxyCallbackListener {

    /**
     * Packing is already done by ListenerInvocationHandler; implementations only pass the message
     * on.
     */
    void onReady(ApiMessage message);
}
