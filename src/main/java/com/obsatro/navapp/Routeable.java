package com.obsatro.navapp;

import com.obsatro.navapp.internals.Data;

/**
 * A position that a trip can be planned to, in degrees.
 */
public interface Routeable extends Data {

    /**
     * Two Routeables are equal when latitude and longitude match.
     */
    double getLatitude();

    double getLongitude();
}
