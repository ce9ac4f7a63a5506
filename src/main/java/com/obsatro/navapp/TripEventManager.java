/*
 * Declares no calls; NavAppClient.getTripEventManager hands out an instance.
 */
package com.obsatro.navapp;

public interface TripEventManager {
}
