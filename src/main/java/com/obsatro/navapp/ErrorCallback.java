package com.obsatro.navapp;

/**
 * Told of failures on NavApp's side, after which the client is closed.
 */
public interface ErrorCallback {

    /**
     * For each failure that closes the client, the tests expect exactly one call.
     */
    void onError(NavAppError error);
}
