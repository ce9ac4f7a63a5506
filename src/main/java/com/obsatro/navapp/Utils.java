/*
 * Declares no calls; NavAppClient.getUtils hands out an instance.
 */
package com.obsatro.navapp;

public interface Utils {
}
