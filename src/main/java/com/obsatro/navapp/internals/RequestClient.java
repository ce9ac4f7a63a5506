package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;

/**
 * Sends requests to NavApp and hands its replies and errors to one callback.
 */
public interface RequestClient {

    void init();

    void close();

    void serviceRequest(ApiMessage request);

    /**
     * Replies and errors for every request go to this one callback.
     */
    void registerClientRequestCallback(ClientRequestCallback callback);

    interface ClientRequestCallback {

        void onReply(ApiMessage message);

        void onError();
    }
}
