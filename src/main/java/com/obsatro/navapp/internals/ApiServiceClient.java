/*
 * Tells the ServiceClient base which service to reach by returning an intent with a fixed action
 * and target package. The constructor passes the context, the error callback and a fixed name up
 * unchanged.
 */
package com.obsatro.navapp.internals;

import android.content.Context;
import android.content.Intent;

import com.obsatro.navapp.ErrorCallback;

public class ApiServiceClient extends ServiceClient {

    public ApiServiceClient(Context context, ErrorCallback errorCallback) {
        super(context, errorCallback, "ApiServiceClient");
    }

    @Override
    protected Intent getServiceIntent() {
        Intent intent = new Intent();
        intent.setAction("com.obsatro.navui.api.START_API_SERVICE");
        intent.setPackage("com.obsatro.navpad.navapp");
        return intent;
    }
}
