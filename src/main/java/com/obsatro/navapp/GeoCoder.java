/*
 * Declares no calls; NavAppClient.getGeoCoder hands out an instance.
 */
package com.obsatro.navapp;

public interface GeoCoder {
}
