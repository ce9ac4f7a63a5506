package com.obsatro.navapp.internals;

import com.obsatro.navui.api.NavAppInternalException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls a listener with a reply that ReflectionObjectBuilder packed, turning each {type : value}
 * argument back into a Java value.
 */
public class ReflectionInvoker {

    /**
     * The method is looked up on the interface that the reply names, not on the listener's own
     * class, so anonymous classes and lambdas can be called too.
     */
    public static void invokeReply(JSONObject reply, Object listener, int apiLevel)
            throws JSONException, NoSuchMethodException {
        JSONArray args = reply.getJSONArray(ReflectionConstants.JSON_KEY_ARGS);
        // getMethod matches parameter classes exactly, so the type names packed with the args must
        // be the declared types, or NoSuchMethodException follows.
        Class<?>[] paramTypes = ReflectionUtils.getMethodParamsTypes(args);
        Class<?> listenerInterface = ReflectionUtils.getClassFromName(reply
                .getString(ReflectionConstants.JSON_KEY_INTERFACE));
        Method method = listenerInterface.getMethod(
                reply.getString(ReflectionConstants.JSON_KEY_METHOD_NAME), paramTypes);

        // Arguments are unpacked in the order of the packed array, one for each parameter.
        Object[] values = new Object[paramTypes.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = unpack(args.getJSONObject(i), apiLevel);
        }
        ReflectionUtils.invokeMethod(method, listener, values);
    }

    private static Object unpack(JSONObject typeValue, int apiLevel) throws JSONException {
        // Each argument object holds one key, its type name; any further key is ignored, and an
        // empty object throws NoSuchElementException.
        String typeName = typeValue.keys().next();
        return unpack(ReflectionUtils.getClassFromName(typeName), typeValue.get(typeName), apiLevel);
    }

    /**
     * Listener arguments are sent as null, so they come back as null too.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object unpack(Class<?> type, Object value, int apiLevel) throws JSONException {
        // A null is marked by JSONObject.NULL, never by a Java null.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Number) {
            // Checked first, so any Number goes through toNumber whatever type is declared.
            return toNumber(type, (Number) value);
        }
        if (type == char.class || type == Character.class) {
            // Only the first character is kept; empty text throws StringIndexOutOfBoundsException.
            return value.toString().charAt(0);
        }
        // Data objects become proxies only for clients on the new protocol; otherwise the value
        // falls through to the later checks.
        if (ReflectionUtils.isDataClass(type) && ReflectionUtils.clientSupportsNewProtocol(apiLevel)) {
            return new DataObjectInvocationHandler(type, (JSONObject) value).createProxyInstance();
        }
        if (ReflectionUtils.isCollectionClass(type)) {
            JSONArray elements = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < elements.length(); i++) {
                // Each element is its own {type : value} object, so one list can mix types.
                list.add(unpack(elements.getJSONObject(i), apiLevel));
            }
            return list;
        }
        if (ReflectionUtils.isEnumClass(type)) {
            // Enum constants travel by name; a name the enum lacks throws
            // IllegalArgumentException.
            return Enum.valueOf((Class<Enum>) type, value.toString());
        }
        if (ReflectionUtils.isExceptionClass(type)) {
            return unpackException((JSONObject) value);
        }
        // Strings, booleans, JSONObject and JSONArray stay as they are.
        return value;
    }

    /**
     * JSON text gives whole numbers as Integer, so each number is converted to the parameter's
     * own type.
     */
    static Object toNumber(Class<?> type, Number number) {
        // The narrowing conversions truncate or wrap: 3.9 gives 3 for an int, and 300 gives 44 for
        // a byte.
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        if (type == short.class || type == Short.class) {
            return number.shortValue();
        }
        if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        }
        // Any other parameter type, such as Number or Object, gets the value as JSON gave it.
        return number;
    }

    /**
     * Rebuilds the sent exception's own class where it has a (String) constructor, else a
     * RuntimeException naming the type; the stack is the sent one.
     */
    private static RuntimeException unpackException(JSONObject excObj) throws JSONException {
        String type = excObj.getString(ReflectionConstants.JSON_KEY_EXCEP_TYPE);
        // A missing message stays null, so the fallback text reads like "com.example.Foo null".
        String message = excObj.optString(ReflectionConstants.JSON_KEY_EXCEP_MSG, null);

        RuntimeException exception = null;
        try {
            exception = ReflectionUtils.createRuntimeExceptionFromClass(
                    ReflectionUtils.getClassFromName(type), message);
        } catch (NavAppInternalException e) {
            // the class is not known here
        }
        // Both failures land here: a class not found, or a class with no usable (String)
        // constructor.
        if (exception == null) {
            exception = new RuntimeException(type + " " + message);
        }

        JSONArray stack = excObj.getJSONArray(ReflectionConstants.JSON_KEY_EXCEP_ST);
        StackTraceElement[] frames = new StackTraceElement[stack.length()];
        for (int i = 0; i < frames.length; i++) {
            JSONObject frame = stack.getJSONObject(i);
            // The file name may be absent and becomes null, while the class, method and line are
            // required.
            frames[i] = new StackTraceElement(
                    frame.getString(ReflectionConstants.JSON_KEY_EXCEP_ST_CLZ),
                    frame.getString(ReflectionConstants.JSON_KEY_EXCEP_ST_MET),
                    frame.optString(ReflectionConstants.JSON_KEY_EXCEP_ST_FIL, null),
                    frame.getInt(ReflectionConstants.JSON_KEY_EXCEP_ST_LIN));
        }
        // Replaces the local stack so the exception shows where it was thrown on NavApp's side.
        exception.setStackTrace(frames);
        return exception;
    }
}
