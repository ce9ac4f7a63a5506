package com.obsatro.navui.api.util;

/**
 * Names the FindBugs warnings that a class, method or field deliberately leaves as they are.
 */
public @interface SuppressWarnings {
    String[] value();
}
