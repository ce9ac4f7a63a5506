package com.obsatro.navapp.internals;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How an API call keeps its listener: for one reply, until it is unregistered, or to unregister it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiType {
    Type value();

    enum Type {
        /**
         * A ONESHOT listener hears one reply only; UNREGISTER needs a listener that REGISTER took
         * earlier.
         */
        ONESHOT, REGISTER, UNREGISTER
    }
}
