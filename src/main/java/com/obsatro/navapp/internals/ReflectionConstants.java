/*
 * Holds the shared constants for the reflection-based internals. These are API-level thresholds,
 * JSON keys for request messages and serialized exceptions, and fully qualified package and class
 * names.
 */
package com.obsatro.navapp.internals;

/**
 * Only contains constants used in the internals and reflection-related classes.
 */
public class ReflectionConstants {

    public static final int API_LEVEL_BINARY_PROTOCOL = 5;
    /**
     * Both thresholds equal 3 but are separate constants, so either can change without affecting
     * the other check.
     */
    static final int API_LEVEL_WITH_NEW_PROTOCOL = 3;
    static final int API_LEVEL_THAT_DO_NOT_NEED_FILTERING = 3;
    /**
     * Keys identifying a call in a JSON message: target interface, method name, request id and
     * arguments.
     */
    static final String JSON_KEY_INTERFACE = "interface";
    static final String JSON_KEY_METHOD_NAME = "method";
    static final String JSON_KEY_REQUEST_ID = "request-id";
    static final String JSON_KEY_ARGS = "args";
    static final String JSON_KEY_VALUE = "val";
    static final String JSON_KEY_TYPE = "type";
    static final String JSON_KEY_UID = "uid";
    static final String JSON_KEY_API_LEVEL = "api_level";
    static final String PACKAGE_NAME_INTERNALS = "com.obsatro.navapp.internals";
    /**
     * Built from PACKAGE_NAME_INTERNALS, so moving that package changes these fully qualified
     * names as well.
     */
    static final String CLASS_NAME_PROXY_CALLBACK_LISTENER = PACKAGE_NAME_INTERNALS
            + ".ProxyCallbackListener";
    static final String CLASS_NAME_LISTENER_INVOCATION_HANDLER =
            ReflectionConstants.PACKAGE_NAME_INTERNALS + ".ListenerInvocationHandler";
    static final String PACKAGE_NAME_APIKIT_IMPL = "com.obsatro.navui.sigapikit.impl";
    /**
     * Unlike the other package names, this one ends with a dot and works as a prefix for a class
     * name.
     */
    static final String COMPATIBILITY_PACKAGE_NAME =
            "com.obsatro.navapp.compatibility.apilevel1.";
    static final String CLASS_NAME_STRING = "java.lang.String";

    /**
     * Keys for an exception carried in a message; the ST keys cover its stack data.
     */
    static final String JSON_KEY_EXCEP_TYPE = "excep_type";
    static final String JSON_KEY_EXCEP_MSG = "excep_msg";
    static final String JSON_KEY_EXCEP_ST = "excep_stack";
    static final String JSON_KEY_EXCEP_ST_TOT = "ste_total";
    static final String JSON_KEY_EXCEP_ST_CLZ = "clz";
    static final String JSON_KEY_EXCEP_ST_MET = "met";
    static final String JSON_KEY_EXCEP_ST_FIL = "fil";
    static final String JSON_KEY_EXCEP_ST_LIN = "lin";

}
