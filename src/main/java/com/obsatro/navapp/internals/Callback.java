package com.obsatro.navapp.internals;

/**
 * Marks a listener that NavApp calls back with a reply.
 */
public interface Callback {
}
