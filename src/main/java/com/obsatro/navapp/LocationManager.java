package com.obsatro.navapp;

import com.obsatro.navapp.internals.ApiType;
import com.obsatro.navapp.internals.ApiType.Type;
import com.obsatro.navapp.internals.Callback;

public interface LocationManager {

    /**
     * Lambdas work as listeners, because replies are looked up on this interface.
     */
    interface LocationListener extends Callback {

        void onLocationChange(Routeable location);
    }

    /**
     * NavApp answers once with its current position.
     */
    @ApiType(Type.ONESHOT)
    void getCurrentLocation(LocationListener listener);

    /**
     * NavApp answers now and on every move, until the listener is unregistered.
     */
    @ApiType(Type.REGISTER)
    void registerLocationListener(LocationListener listener);

    /**
     * Takes only a listener passed to registerLocationListener; any other throws
     * IllegalArgumentException, as does a null listener.
     */
    @ApiType(Type.UNREGISTER)
    void unregisterLocationListener(LocationListener listener);
}
