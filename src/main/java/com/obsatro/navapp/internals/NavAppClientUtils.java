package com.obsatro.navapp.internals;

import com.obsatro.navapp.Build;
import com.obsatro.navapp.NDSMapUpdateNetworkType;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.Track;
import com.obsatro.navapp.VehicleProfile;

/**
 * Generate loadable instances of data object related objects.
 */
public class NavAppClientUtils {

    /**
     * 1 degree = 1,000,000 microdegrees, e.g. 52,370,000 microdegrees = 52.37 degrees.
     */
    private static final int MICRO_DEGREES_PER_DEGREE = 1000000;

    static Routeable makeRouteable(double latitude, double longitude, int apiLevel) {

        DataObjectInvocationHandler handler = new DataObjectInvocationHandler(Routeable.class,
                apiLevel);
        // Keys are the getter names, so each value becomes what that getter later returns.
        handler.setter("getLatitude", latitude);
        handler.setter("getLongitude", longitude);
        return (Routeable) handler.createProxyInstance();
    }

    /**
     * Create a Routeable (proxy) object for the given microDegrees coordinates.
     * @param microDegreesLatitude the latitude in microdegrees
     * @param microDegreesLongitude the longitude in microdegrees
     * @param apiLevel the API level passed to the data object handler
     * @return the Routeable (proxy)
     */
    public static Routeable makeRouteableFromMicroDegrees(int microDegreesLatitude,
            int microDegreesLongitude, int apiLevel) {

        // The stored values are in degrees, so getLatitude and getLongitude return degrees, not
        // microdegrees.
        DataObjectInvocationHandler handler = new DataObjectInvocationHandler(Routeable.class,
                apiLevel);
        handler.setter("getLatitude", degreeFromMicroDegree(microDegreesLatitude));
        handler.setter("getLongitude", degreeFromMicroDegree(microDegreesLongitude));
        return (Routeable) handler.createProxyInstance();
    }

    /**
     * @return a loadable VehicleProfile (proxy).
     */
    public static VehicleProfile makeVehicleProfile() {

        // These data objects get a fresh uid each time; routeables above get none.
        DataObjectInvocationHandler handler = new DataObjectInvocationHandler(
                VehicleProfile.class, Build.Version.API_LEVEL);
        ReflectionUtils.addNewUidToDataObject(handler);
        return (VehicleProfile) handler.createProxyInstance();
    }

    /**
     * @return a loadable Track (proxy).
     */
    public static Track makeTrack() {

        DataObjectInvocationHandler handler = new DataObjectInvocationHandler(Track.class,
                Build.Version.API_LEVEL);
        ReflectionUtils.addNewUidToDataObject(handler);
        return (Track) handler.createProxyInstance();
    }

    /**
     * @return a loadable NDSMapUpdateNetworkType (proxy).
     */
    public static NDSMapUpdateNetworkType makeNetworkType() {

        DataObjectInvocationHandler handler = new DataObjectInvocationHandler(
                NDSMapUpdateNetworkType.class, Build.Version.API_LEVEL);
        ReflectionUtils.addNewUidToDataObject(handler);
        return (NDSMapUpdateNetworkType) handler.createProxyInstance();
    }

    /**
     * The cast forces floating-point division: 52370000 gives 52.37. Integer division would give
     * 52 and drop the fraction.
     */
    static double degreeFromMicroDegree(final int microDegree) {
        return microDegree / (double) MICRO_DEGREES_PER_DEGREE;
    }

    /**
     * Helper function that converts degree latitude/longitude values to microdegree
     * coordinates.
     * @param degree the value in degrees
     * @return The degree value converted to a microdegree unit and returned as an int.
     */
    public static int microDegreeFromDegree(final double degree) {
        // The cast truncates toward zero: 52.3700009 gives 52370000, and -0.0000019 gives -1.
        // Results past the int range saturate, roughly beyond ±2147.48 degrees, and NaN gives 0.
        return (int) (degree * MICRO_DEGREES_PER_DEGREE);
    }

}
