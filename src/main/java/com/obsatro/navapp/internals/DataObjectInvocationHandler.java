/*
 * Backs a data-interface proxy with a JSONObject. Getters read the key named after the method, and
 * setters write under their getter's name. Nested data objects and collections are returned as
 * further proxies when the API level allows. The constructors wrap an existing JSONObject, parse a
 * string, or start empty at a given level, and each one finishes in init, which checks the class
 * and may stamp api_level. createProxyInstance builds the proxy whose calls all come to invoke,
 * which dispatches on the method name to the getter, setter and Object-method helpers. Nested
 * proxies and stored data objects share JSONObject references, so a write through one proxy shows
 * up in the others.
 */
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the transaction of a data object request on the client side. An {@code invoke()} call on
 * an interface method of the generated {@code Proxy} class is routed through this specific
 * {@code DataObjectInvocationHandler}. All methods of {@code DataObjectInvocationHandler} allow
 * calls and returns to proceed on client side data objects in a typed way. The object itself is
 * also treated as a {@link JSONObject} (the reference is passed to this class). The
 * {@link JSONObject} can also be created from a JSON {@link String} (see
 * {@link DataObjectInvocationHandler#DataObjectInvocationHandler(Class, String)}).
 */
public class DataObjectInvocationHandler implements InvocationHandler {
    private static final String TAG = DataObjectInvocationHandler.class.getSimpleName();

    /**
     * The one-value setter passes this marker as the key. setterForInfoClassGetter refuses it, so
     * attribute fields always need a real key.
     */
    static private final String NO_KEY = "";

    /**
     * Filled on the first checkIfMethodExist call and reused by every later setter.
     */
    private Method[] mMethods = null;

    private final Class<?> mDataClass;

    private final JSONObject mData;

    /**
     * Fed to clientSupportsNewProtocol to decide whether api_level is stamped into the data, and
     * whether nested objects and collections are stored and returned as proxies or as raw JSON.
     */
    private final int mClientApiLevel;

    /**
     * Keeps the given JSONObject itself rather than a copy, so writes through the proxy, including
     * the api_level stamp in init, change the caller's object. The level is read from that data.
     */
    public DataObjectInvocationHandler(Class<?> dataClass, JSONObject data) {
        mData = data;
        mClientApiLevel = ReflectionUtils.dataObjectProtocolVersion(mData);

        mDataClass = dataClass;

        init();
    }

    /**
     * Starts from an empty JSONObject at the given level.
     */
    public DataObjectInvocationHandler(Class<?> dataClass, int clientApiLevel) {
        this(dataClass, clientApiLevel, null);
    }

    /**
     * The 0 is not used, because the parse branch reads the level from the parsed JSON.
     */
    public DataObjectInvocationHandler(Class<?> dataClass, String dataString) {
        this(dataClass, 0, dataString);
    }

    /**
     * Each branch assigns every final field exactly once and then calls init, which needs those
     * fields to be set.
     */
    private DataObjectInvocationHandler(Class<?> dataClass, int clientApiLevel, String dataString) {
        if (dataString == null) {
            mData = new JSONObject();

            mClientApiLevel = clientApiLevel;
            mDataClass = dataClass;

            init();
        }
        else {
            try {
                mData = new JSONObject(dataString);

                mClientApiLevel = ReflectionUtils.dataObjectProtocolVersion(mData);

                mDataClass = dataClass;

                init();
            } catch (JSONException e) {
                // Malformed input strings surface as NavAppInternalException.
                throw new NavAppInternalException("Failed creating JSON from String");
            }
        }

    }

    private void init() {
        if (mDataClass == null) {
            throw new NavAppInternalException("Data object need to have an associated class");
        }

        if (!ReflectionUtils.isDataClass(mDataClass)) {
            throw new NavAppInternalException(
                    "Data object should be derived from Data class, check ["
                            + mDataClass.getName() + "]");
        }

        // When the level passes this check, api_level is written into the data, so it goes out
        // with the object.
        if (ReflectionUtils.clientSupportsNewProtocol(mClientApiLevel)) {
            // Add api_level only if the client supports the new protocol
            try {
                mData.put("api_level", mClientApiLevel);
            } catch (JSONException e) {
                throw new NavAppInternalException("JSONException when trying to add API level", e);
            }
        }
    }

    /**
     * Dispatch order: attribute getters, then plain getters, then toString, equals and hashCode,
     * then setters. Any other method throws.
     */
    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        final String methodName = m.getName();

        if (Log.V)
            Log.v(TAG, "invoke() [" + methodName + "] api[" + mClientApiLevel + "]");

        if (ReflectionUtils.isMethodInfoClassAttributeGetter(mDataClass, methodName)) {
            return invokeMethodAttributeGetter(m, methodName, args);
        }

        if (ReflectionUtils.isMethodGetter(methodName)) {
            return invokeMethodGetter(m, methodName);
        }

        if (methodName.equals("toString")) {
            return mData.toString();
        }

        if (methodName.equals("equals")) {
            return isSame(args[0]);
        }

        if (methodName.equals("hashCode")) {
            // Objects with a uid are equal by it alone and the rest by content, so the uid keeps
            // the hash consistent with equals.
            return getUid();
        }

        if (ReflectionUtils.isMethodSetter(methodName)) {
            // The setter name is mapped to its getter's key by swapping the first letter for g,
            // for example setSpeed stores under getSpeed.
            String getName = "g" + methodName.substring(1);

            // One argument is a plain value, and two are a key and a value for an attribute field.
            // Any other count is only logged, and the call still returns null.
            if (args.length == 1)
                setter(getName, args[0]);
            else if (args.length == 2)
                setter(getName, args[0], args[1]);
            else if (Log.E)
                Log.e(TAG, "invoke() called with [" + args.length + "] number of arguments");

            return null;
        }

        throw new NavAppInternalException("Can't find implementation for [" + methodName + "]");
    }

    /**
     * Attribute fields are stored as a nested JSON object under the method name and keyed by
     * string. The lookup order is the stored value, then the caller's second argument, then false,
     * '\0', zero or null for the return type. Example: on data with no "x", a call with key "x"
     * and default 5 returns 5.
     */
    private Object invokeMethodAttributeGetter(Method m, final String methodName, Object[] args) {
        Object key = args[0];
        Object defValue = null;
        if (args.length == 2) {
            defValue = args[1];
        }

        if (Log.V)
            Log.v(TAG, "  invokeMethodAttributeGetter() methodName[" + methodName + "] key[" + key
                    + "] fallback[" + defValue + "]");

        if (!String.class.isAssignableFrom(key.getClass())) {
            throw new NavAppInternalException("Attribute getter must have String key");
        }

        final String returnTypeName = m.getReturnType().getName();

        JSONObject obj = mData.optJSONObject(methodName);
        Object objValue = null;
        if (obj != null) {
            objValue = obj.opt((String) key);

            // A stored value is returned as JSON holds it, without conversion to the declared
            // return type.
            if (objValue != null)
                return objValue;
        }

        if (defValue != null)
            return defValue;
        else
            return returnNullValue(returnTypeName);
    }

    /**
     * Returns Boolean false for boolean, '\0' for char and a zero of the type itself for every
     * other primitive type name, since the proxy unboxes it as that type.
     */
    private static Object returnNullValue(String returnType) {
        if (ReflectionUtils.isTypeNamePrimitive(returnType)) {
            if (returnType.equals("boolean")) {
                return Boolean.FALSE;
            }
            else if (returnType.equals("char")) {
                return '\0';
            }
            else {
                return ReflectionInvoker.toNumber(ReflectionUtils.getClassFromName(returnType), 0);
            }
        }

        return null;
    }

    /**
     * Narrow primitives are read through wider JSON accessors and then narrowed. For example, a
     * stored 300 read as a byte returns 44 (300 minus 256). Missing keys give 0, '\0' or false.
     */
    private Object invokeMethodGetter(Method m, final String methodName) {
        Class<?> returnType = m.getReturnType();
        String returnTypeName = returnType.getName();

        if (returnTypeName.equals("float")) {
            return Double.valueOf(mData.optDouble(methodName, 0)).floatValue();
        }
        else if (returnTypeName.equals("byte")) {
            return Integer.valueOf(mData.optInt(methodName, 0)).byteValue();
        }
        else if (returnTypeName.equals("short")) {
            return Integer.valueOf(mData.optInt(methodName, 0)).shortValue();
        }
        else if (returnTypeName.equals("char")) {
            // Only the first character of the stored string is used; an empty or missing value
            // gives '\0'.
            String ret = mData.optString(methodName, "");
            if (ret != null && ret.length() > 0) {
                return ret.charAt(0);
            }
            else {
                return '\0';
            }
        }
        else if (returnTypeName.equals("boolean")) {
            // A stored value is returned as is, without being coerced to boolean.
            Object boolRet = mData.opt(methodName);

            if (boolRet == null)
                return false;
            else
                return boolRet;
        }
        else {
            return invokeMethodGetterNonPrimitive(m, methodName, returnType,
                    returnTypeName);
        }
    }

    private Object invokeMethodGetterNonPrimitive(Method m, final String methodName,
            Class<?> returnType, String returnTypeName) {
        // int, long and double getters also arrive here, because only float, byte, short, char and
        // boolean are handled before.
        Object ret = mData.opt(methodName);

        if (ret == null) {
            // Missing primitive values default to a zero of the return type.
            if (ReflectionUtils.isTypeNamePrimitive(returnTypeName)) {
                ret = returnNullValue(returnTypeName);
            }
            return ret;
        }

        // Below the new protocol, nested objects and arrays come back as raw JSON values.
        if (ReflectionUtils.clientSupportsNewProtocol(mClientApiLevel)) {
            if (ReflectionUtils.isDataClass(returnType)) {
                return createDataObject(returnType, ret);
            }

            if (ReflectionUtils.isCollectionClass(returnType)) {
                return createCollection(returnType, m, ret);
            }
        }

        return ret;
    }

    /**
     * The nested proxy wraps the same JSONObject that sits inside mData, so setters on it edit
     * this object's data.
     */
    private Object createDataObject(Class<?> returnType, Object ret) {
        if (!ReflectionUtils.isJsonClass(ret.getClass())) {
            throw new NavAppInternalException("Class [" + ret.getClass().getName() + "] is NOT JSON");
        }

        DataObjectInvocationHandler handler = new DataObjectInvocationHandler(returnType,
                (JSONObject) ret);

        return handler.createProxyInstance();
    }

    private Object createCollection(Class<?> returnType, Method m,
            Object ret) {
        // The source is re-parsed from its text, so element proxies wrap fresh copies and writes
        // to them do not reach mData, unlike createDataObject.
        Object array = ReflectionUtils.createCollection(returnType);

        try {
            JSONArray jsonArray = new JSONArray(ret.toString());
            int length = jsonArray.length();
            for (int i = 0; i < length; ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // The element class comes from the first generic type argument. For an empty array
                // the loop never runs, so these checks are skipped and an empty collection is
                // returned.
                Type genericReturnType = m.getGenericReturnType();
                Class<?> arrayClass = null;
                if (genericReturnType instanceof ParameterizedType) {
                    ParameterizedType parametrizedType = (ParameterizedType) genericReturnType;
                    arrayClass = (Class<?>) parametrizedType.getActualTypeArguments()[0];
                }
                else {
                    throw new NavAppInternalException("Not supported collection ["
                            + m.getName() + "]. Only collections of Data objects are supported.");
                }

                if (!ReflectionUtils.isDataClass(arrayClass)) {
                    throw new NavAppInternalException("Not supported collection ["
                            + arrayClass.getName()
                            + "]. Only collections of Data objects are supported.");
                }

                DataObjectInvocationHandler handler = new DataObjectInvocationHandler(
                        arrayClass, jsonObject);
                Object arrayObject = handler.createProxyInstance();

                ReflectionUtils.addObjectToCollection(array, arrayObject);
            }
        } catch (JSONException e) {
            // A JSON error is only printed, and the elements added so far are still returned.
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Takes the getter name, not the setter name; invoke converts it before calling.
     */
    public void setter(String methodName, Object value) {
        setter(methodName, NO_KEY, value);
    }

    public void setter(String methodName, Object key, Object value) {
        if (Log.V)
            Log.v(TAG, "setter() methodName[" + methodName + "] key[" + key + "] value[" + value
                    + "] api[" + mClientApiLevel + "]");

        // The name must be a method of the data class (plus the info methods for info classes), or
        // uid or api_level.
        if (!checkIfMethodExist(methodName)) {
            throw new NavAppInternalException("Method [" + methodName + "] does not exist in ["
                    + mDataClass.getName() + "]");
        }

        if (ReflectionUtils.isMethodInfoClassAttributeGetter(mDataClass, methodName)) {
            setterForInfoClassGetter(methodName, key, value);
        }
        else if (ReflectionUtils.isMethodGetter(methodName)) {
            setterForMethodGetter(methodName, value);
        }
        else if (methodName.equals("uid")) {
            // The value is cast to Integer, so any other type throws ClassCastException.
            ReflectionUtils.addUidToDataObject(mData, (Integer) value);
        }
        else if (methodName.equals("api_level")) {
            try {
                mData.put(methodName, (Integer) value);
            } catch (JSONException e) {
                throw new NavAppInternalException("JSONException when calling setter[" + methodName
                        + "] arg[" + value + "]", e);
            }
        }
        else {
            throw new NavAppInternalException("Should be called with getter name [" + methodName
                    + "]");
        }
    }

    /**
     * Below the new protocol, or for non-data values, the value is stored as given.
     */
    private void setterForMethodGetter(final String methodName, Object value) {
        try {
            if (ReflectionUtils.clientSupportsNewProtocol(mClientApiLevel) && value != null
                    && ReflectionUtils.isDataClass(value.getClass())) {
                // A data-object value is stored as its backing JSONObject by reference, so later
                // writes through that proxy appear in this object.
                DataObjectInvocationHandler handler = (DataObjectInvocationHandler) Proxy
                        .getInvocationHandler(value);
                mData.put(methodName, handler.getData());
            }
            else {
                mData.put(methodName, value);
            }
        } catch (JSONException e) {
            throw new NavAppInternalException("JSONException when calling setter[" + methodName
                    + "] arg[" + value + "]", e);
        }
    }

    private void setterForInfoClassGetter(final String methodName, Object key, Object value) {
        if (NO_KEY.equals(key))
            throw new NavAppInternalException(
                    "key for attribute setter is needed for attribute getter");

        // An existing attribute map is reused so its other keys survive. Putting it back into
        // mData is what attaches a newly created map.
        JSONObject obj = mData.optJSONObject(methodName);

        if (obj == null) {
            obj = new JSONObject();
        }

        if (!String.class.isAssignableFrom(key.getClass())) {
            throw new NavAppInternalException("Attribute setter must have String key");
        }
        try {
            obj.put((String) key, value);
            mData.put(methodName, obj);
        } catch (JSONException e) {
            throw new NavAppInternalException("JSONException when calling attribute setter["
                    + methodName + "] key[" + key + "] value[" + value + "]", e);
        }
    }

    /**
     * The proxy implements only mDataClass and is defined in that class's loader, so every call on
     * it reaches invoke.
     */
    public Object createProxyInstance() {
        return Proxy.newProxyInstance(mDataClass.getClassLoader(), new Class[] {
                mDataClass
        }, this);
    }

    /**
     * Returns 0 when no uid is stored, which isSame treats as "compare by content".
     */
    public int getUid() {
        return mData.optInt("uid");
    }

    Class<?> getDataClass() {
        return mDataClass;
    }

    JSONObject getData() {
        return mData;
    }

    /**
     * uid and api_level pass without a declared method because setter writes them directly.
     */
    private boolean checkIfMethodExist(String methodName) {
        if (methodName.equals("uid"))
            return true;

        if (methodName.equals("api_level"))
            return true;

        if (mMethods == null) {
            // getDeclaredMethods lists only methods declared on mDataClass itself, not inherited
            // ones. Info classes also get the shared info methods added.
            mMethods = mDataClass.getDeclaredMethods();
            if (ReflectionUtils.isInfoClass(mDataClass)) {
                List<Method> methodsList = new ArrayList<Method>();
                methodsList.addAll(Arrays.asList(mMethods));
                methodsList.addAll(Arrays.asList(ReflectionUtils.getInfoClassMethods()));
                mMethods = methodsList.toArray(new Method[methodsList.size()]);
            }
        }

        for (Method m : mMethods) {
            if (methodName.equals(m.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Anything but a data object proxy is not the same.
     */
    private boolean isSame(Object obj) {
        if (obj != null && Proxy.isProxyClass(obj.getClass())
                && DataObjectInvocationHandler.class.isAssignableFrom(Proxy
                        .getInvocationHandler(obj)
                        .getClass())) {
            DataObjectInvocationHandler handler = (DataObjectInvocationHandler) Proxy
                    .getInvocationHandler(obj);
            // A nonzero uid decides alone: uid 7 equals any data proxy with uid 7, whatever the
            // other fields hold. With no uid, the contents are compared.
            int uid = mData.optInt("uid");
            if (uid != 0) {
                return uid == handler.mData.optInt("uid");
            }
            else {
                return ReflectionUtils.compareTwoDataObjects((Data) createProxyInstance(),
                        (Data) handler.createProxyInstance());
            }
        }
        else {
            return false;
        }
    }
}
