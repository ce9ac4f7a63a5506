/*
 * An interface with no calls, returned by NavAppClient.getDebug.
 */
package com.obsatro.navapp;

public interface Debug {
}
