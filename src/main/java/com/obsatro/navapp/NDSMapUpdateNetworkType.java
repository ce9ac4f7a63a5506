/*
 * A data object with no getters, made by NavAppClient.makeNetworkType.
 */
package com.obsatro.navapp;

import com.obsatro.navapp.internals.Data;

public interface NDSMapUpdateNetworkType extends Data {
}
