/*
 * Holds the SDK version string and the integer API level as constants.
 */
package com.obsatro.navapp.internals;

public class VersionConfig {
	
	public static final String SDK_VERSION = "0.15";
	public static final int API_LEVEL = 8;

}
