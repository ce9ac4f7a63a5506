package com.obsatro.navapp;

import com.obsatro.navapp.internals.ApiType;
import com.obsatro.navapp.internals.ApiType.Type;
import com.obsatro.navapp.internals.Callback;

/**
 * A null destination reaches NavApp, fails there with NullPointerException, and closes the client.
 */
public interface TripManager {

    interface PlanListener extends Callback {

        void onTripPlanned(Routeable destination);
    }

    /**
     * NavApp plans a trip to the destination and answers with it.
     */
    @ApiType(Type.ONESHOT)
    void planTrip(Routeable destination, PlanListener listener);
}
