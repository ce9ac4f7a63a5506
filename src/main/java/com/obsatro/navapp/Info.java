package com.obsatro.navapp;

import com.obsatro.navapp.internals.Data;

/**
 * A data object whose getAttribute... getters read values stored under a String key.
 */
public interface Info extends Data {
}
