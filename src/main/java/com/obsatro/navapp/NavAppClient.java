package com.obsatro.navapp;

/**
 * An app's connection to NavApp: the managers whose calls NavApp answers, and the data objects
 * they take.
 */
public interface NavAppClient {

    /**
     * After close, manager calls send nothing, and no listener hears again.
     */
    void close();

    Utils getUtils();

    TripManager getTripManager();

    LocationManager getLocationManager();

    GeoCoder getGeoCoder();

    TripEventManager getTripEventManager();

    Debug getDebug();

    /**
     * Routeables with equal coordinates are equal.
     */
    Routeable makeRouteable(double latitude, double longitude);

    VehicleProfile makeVehicleProfile();

    Track makeTrack();

    NDSMapUpdateNetworkType makeNetworkType();
}
