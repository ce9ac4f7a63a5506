package com.obsatro.navapp.internals;

/**
 * Marks a data object: an interface whose instances are proxies over a JSONObject.
 */
public interface Data {
}
