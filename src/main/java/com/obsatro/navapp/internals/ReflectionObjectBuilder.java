/*
 * Serializes a reflected method call into a JSONObject holding the request id, interface name,
 * method name and an args array. packJSONObject walks the declared parameter types in order and
 * sends each argument to addCollectionToArray or addArgumentToArray. Each of those appends
 * single-key objects that map a type name to a value, built by createTypeValueObject.
 * addArgumentToArray picks a branch by the kind of parameter, and a null argument becomes a
 * JSONObject.NULL entry. When building a reply, Data objects may have newer API fields filtered
 * out, depending on the client's API level.
 */
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to create JSON objects according to the JSON Format specification 
 *
 */
public class ReflectionObjectBuilder {

	private static final String TAG = "ReflectionObjectBuilder";
	
	/**
	 * pack up a JSON object to represent a given method invocation. Notice that the JSON object represents an existing 
	 * method (in other words, the method is not created by packJSONObject).
	 *  
	 * @param reqId - the ID of the request
	 * @param method - the method as Reflection Method instance
	 * @param args - the arguments (as objects) of the invocation
	 * @return a JSON representation of the given method invocation
	 */
	public static JSONObject packJSONObject(int reqId, Method method, Object[] args) {
		// Request overload: isReply is false, so the API-level check is never reached and the
		// level 0 is only passed along.
		return packJSONObject(reqId, method, args, false, 0);
	}
	
	/**
	 * see packJSONObject()
	 */
	public static JSONObject packJSONObject(int reqId, Method method, Object[] args, boolean isReply, int clientApiLevel) {
		if (Log.ENTRY) Log.entry(TAG, "packJSONObject()");
		JSONObject jsonObj = new JSONObject();
		
		// A JSONException from these puts is printed and swallowed, so the caller gets a partly
		// filled object. A NavAppInternalException from argument handling is not caught and
		// propagates.
		try {
			
			/*
			 * { 
		     *  "request-id" : <nbr>,
			 *  "interface" : "<name>",
			 *  "method" : "<name>",
			 *  "args" : [ { <fully qualified type> : <value> } [, <more values>] ]
			 * }
			 */
			String interfaceName = ReflectionUtils.extractInterfaceNameFromMethod(method);
			jsonObj.put("request-id", reqId);
			jsonObj.put("interface", interfaceName);
			jsonObj.put("method", method.getName());
			
			JSONArray argsArray = new JSONArray();

			// Arguments are matched to parameters by position. For (int, List) with args [5,
			// list], index 0 goes to addArgumentToArray and index 1 to addCollectionToArray.
			// Arguments beyond the parameter count are never visited, and for a method with no
			// parameters args is never read.
			Class<?>[] paramTypeList = method.getParameterTypes();
			int numArgs = 0;
			
			for (Class<?> paramType : paramTypeList) {
				if (numArgs < args.length) {
					if (ReflectionUtils.isCollectionClass(paramType)) {
						addCollectionToArray(argsArray, paramType, args[numArgs], isReply, clientApiLevel);
					}
					else {
						addArgumentToArray(argsArray, paramType, args[numArgs], isReply, clientApiLevel);
					}
				}
				else {					
					// numArgs is the index of the first parameter that has no argument, so two
					// parameters with one argument report (1/1).
					throw new NavAppInternalException("Mismatch between number of arguments and objects passed in (" + numArgs + "/" + args.length + ")");
				}
				numArgs++;
			}
			
			jsonObj.put("args", argsArray);
		} catch (JSONException je) {
			je.printStackTrace();
		}
		if (Log.EXIT) Log.exit(TAG, "packJSONObject()");
		return jsonObj;
	}
	
	/**
	 * Writes a whole collection as one entry: the key is the collection type name and the value is
	 * an array with one type-value object per element. Data proxy elements are typed by the data
	 * class taken from their handler, primitive wrappers by their own class, and anything else
	 * throws. A null collection becomes one entry keyed by the declared parameter class name with
	 * JSONObject.NULL, which keeps one slot per parameter.
	 */
	private static void addCollectionToArray(JSONArray jsonArray, Class<?> paramType, 
			Object collectionParam, boolean isReply, int clientApiLevel) {
		if (collectionParam != null) {
			JSONArray dataClassList = new JSONArray();
			Iterator<?> it = ReflectionUtils.getCollectionIterator(collectionParam);
			
			while (it.hasNext()) {
				Object objProxy = it.next();
				Class<?> objProxyClass = objProxy.getClass();
				if (ReflectionUtils.isDataClass(objProxyClass)) {
					if (Log.REFLECTION_VERBOSE && Log.V) {
						Log.v(TAG, "objProxy [" + objProxyClass + "] is a Data class");
					}
					// Proxy.getInvocationHandler throws IllegalArgumentException if the element is
					// not a proxy instance.
					InvocationHandler handler = Proxy.getInvocationHandler(objProxy);

					// An element whose handler is not the data-object handler type is skipped, so
					// the output list can be shorter than the collection.
					if (ReflectionUtils.isDataObjectHandlerClass(handler.getClass())) {
						addArgumentToArray(dataClassList, 
								ReflectionUtils.getDataClassFromHandler(handler), objProxy, isReply, clientApiLevel);
					}
				}
				else if (ReflectionUtils.isPrimitiveWrapper(objProxyClass)) {
                    if (Log.REFLECTION_VERBOSE && Log.V) {
					    Log.v(TAG, "objProxy is a primitive wrapper [" + objProxyClass + "]");
                    }
					addArgumentToArray(dataClassList, objProxyClass, objProxy, isReply, clientApiLevel);
				}
				else {
					throw new NavAppInternalException("Lost only supports primitives or Data derived classes - check [" + 
							objProxyClass + "]");
				}
			}
			String collectionType = ReflectionUtils.getCollectionType(paramType);
			JSONObject jsonObj = createTypeValueObject(collectionType, dataClassList);
			jsonArray.put(jsonObj);
		}
		else {
			JSONObject jsonObj = createTypeValueObject(paramType.getName(), null);
			jsonArray.put(jsonObj);
		}
	}
	
	/**
	 * Checks run in order and the first match wins. Every branch except the last appends exactly
	 * one entry, which keeps the args array aligned with the parameters. A type that matches no
	 * branch throws NavAppInternalException.
	 */
	private static void addArgumentToArray(JSONArray jsonArray, Class<?> paramType, 
			Object argValue, boolean isReply, int clientApiLevel) {
		String paramTypeAsString = paramType.getName();
		if (Log.ENTRY) Log.entry(TAG, "addArgumentToArray[" + paramTypeAsString + "]");
		
		if (ReflectionUtils.isPrimitiveOrStringClass(paramType) ||
					ReflectionUtils.isPrimitiveWrapper(paramType) ||
						ReflectionUtils.isJsonClass(paramType)) {
            if (Log.REFLECTION_VERBOSE && Log.V) {
                Log.v(TAG, "arg is Primitive, PrimitiveWrapper, String or JSON");
            }
			addTypeValueObjectToArray(jsonArray, paramTypeAsString, argValue);
		}
		else if (ReflectionUtils.isDataClass(paramType)) {
            if (Log.REFLECTION_VERBOSE && Log.V) {
                Log.v(TAG, "arg is a Data class");
            }
            addDataClassArgumentToArray(jsonArray, paramType, paramTypeAsString, argValue, isReply, clientApiLevel);
		}
		else if (ReflectionUtils.isListenerClass(paramType)) {
            if (Log.REFLECTION_VERBOSE && Log.V) {
                Log.v(TAG, "arg is a Listener");
            }
			// Listener arguments are not serialized; only a typed null placeholder is sent.
			addNullTypeValueObjectToArray(jsonArray, paramTypeAsString);
		}
		else if (ReflectionUtils.isEnumClass(paramType)) {
            if (Log.REFLECTION_VERBOSE && Log.V) {
                Log.v(TAG, "arg is an enum[" + paramType.getName() + "]");
            }
			addEnumArgumentToArray(jsonArray, paramType, paramTypeAsString, argValue);
		}
		else if (ReflectionUtils.isExceptionClass(paramType)) {
            if (Log.REFLECTION_VERBOSE && Log.V) {
                Log.v(TAG, "arg is Exception [" + argValue + "]");
            }
			addExceptionArgumentToArray(jsonArray, paramTypeAsString, argValue);
		}
		else if (ReflectionUtils.isJsonArray(paramType)) {
            if (Log.REFLECTION_VERBOSE && Log.V) {
                Log.v(TAG, "arg is JSONArray [" + argValue + "]");
            }
			addTypeValueObjectToArray(jsonArray, paramTypeAsString, argValue);
		}
		else {
			throw new NavAppInternalException("API Only supports primitives, enums, Strings, "
					+ "JSON or Data derived classes - check [" + paramType.getName() + "]");
		}
	}
	
	private static void addTypeValueObjectToArray(JSONArray jsonArray, String typename, Object value) {
		JSONObject jsonObj = createTypeValueObject(typename, value);
		jsonArray.put(jsonObj);		
	}
	
	private static void addNullTypeValueObjectToArray(JSONArray jsonArray, String typename) {
		JSONObject nullObj = createTypeValueObject(typename, null);
		jsonArray.put(nullObj);
	}
	
	/**
	 * Stores the proxy's backing JSONObject, read from its DataObjectInvocationHandler, under the
	 * type name. argValue must be a proxy with that handler type, or the cast or lookup throws.
	 * Filtering applies only to replies, and only when clientNeedApiFiltering accepts the client
	 * level.
	 */
	private static void addDataClassArgumentToArray(JSONArray jsonArray, Class<?> paramType, 
			String paramTypeAsString, Object argValue, boolean isReply, int clientApiLevel) {
		if (argValue != null) {
			DataObjectInvocationHandler doih = 
				(DataObjectInvocationHandler) Proxy.getInvocationHandler(argValue);
			JSONObject jsonObj = doih.getData();
			
			if (isReply && ReflectionUtils.clientNeedApiFiltering(clientApiLevel)) {
				if (Log.I) Log.i(TAG, "Filtering out new APIs, clientApiLevel[" + clientApiLevel + "]");
				ReflectionUtils.filterOutNewAPIs(paramType, argValue);
			}
			else {
				if (Log.REFLECTION_VERBOSE && Log.V) {
					Log.v(TAG, ">> NOT Filtering out new APIs, isReplyToClient[" + isReply + "] clientApiLevel[" + clientApiLevel + "]");
				}
			}
			
			addTypeValueObjectToArray(jsonArray, paramTypeAsString, jsonObj);
		}
		else {
			if (Log.V) Log.v(TAG, "Data derived class [" + paramTypeAsString + "] is null");
			addNullTypeValueObjectToArray(jsonArray, paramTypeAsString);
		}
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void addEnumArgumentToArray(JSONArray jsonArray, Class<?> paramType, 
			String paramTypeAsString, Object argValue) {
		if (argValue != null) {
			// The constant is looked up by name from argValue.toString(), so a value whose
			// toString is not a constant name of paramType throws IllegalArgumentException.
			Enum enumConst = Enum.valueOf((Class<Enum>) paramType, argValue.toString());
			addTypeValueObjectToArray(jsonArray, paramTypeAsString, enumConst);
		}
		else {
			addNullTypeValueObjectToArray(jsonArray, paramTypeAsString);
		}
	}
	
	private static void addExceptionArgumentToArray(JSONArray jsonArray, 
			String paramTypeAsString, Object argValue) {
		if (argValue != null) {
			// argValue must be an Exception. The key is the declared parameter type name, while
			// the runtime class goes into excep_type.
			Exception excValue = (Exception) argValue;
			if (Log.V) Log.v(TAG, "Exception type [" + excValue.getClass().getName() + "] msg [" + excValue.getMessage() + "]");
			JSONObject excObj = createExceptionObject(paramTypeAsString, excValue);
			jsonArray.put(excObj);
		}
		else {
			addNullTypeValueObjectToArray(jsonArray, paramTypeAsString);
		}
	}
	
	/**
	 * Builds {typename: value}. Null is stored as JSONObject.NULL, because put with a null value
	 * removes the key instead of keeping it. A JSONException, for example from a NaN or infinite
	 * Double, is rethrown as NavAppInternalException.
	 */
	private static JSONObject createTypeValueObject(String typename, Object value) {
	    JSONObject typeValueObj = new JSONObject();
	    try {
	    	if (value != null) {
	    		typeValueObj.put(typename, value);
	    	}
	    	else {
	    		typeValueObj.put(typename, JSONObject.NULL);
	    	}
	    	return typeValueObj;
	    } catch (JSONException je) {
	    	throw new NavAppInternalException("JSONException creating type-value object type[" + typename + "] value[" + value + "]", je);
	    }
	}
	
	/**
	 * Produces {typename: {excep_type, excep_msg, ste_total, excep_stack: [{clz, met, fil, lin},
	 * ...]}}, with one stack entry per frame and ste_total equal to the frame count. A null
	 * message or file name leaves that key out. lin is negative for unknown or native frames.
	 */
	private static JSONObject createExceptionObject(String typename, Exception excValue) {
	    JSONObject typeValueObj = new JSONObject();
	    JSONObject excObj = new JSONObject();
	    try {
		   	 	/*
		   	 	 * publish the exception and stack information
		   	 	*/
		   	 	excObj.put("excep_type", excValue.getClass().getName());
		   	 	excObj.put("excep_msg", excValue.getMessage());
		   	 	StackTraceElement[] steArray = excValue.getStackTrace();
		   	 	excObj.put("ste_total", steArray.length);
		   	 	JSONArray steJsonArray = new JSONArray();
		   	 	for (StackTraceElement ste : steArray) {
			    	 JSONObject steObj = new JSONObject();
			    	 steObj.put("clz", ste.getClassName());
			    	 steObj.put("met", ste.getMethodName());
			    	 steObj.put("fil", ste.getFileName());
			    	 steObj.put("lin", ste.getLineNumber());
			    	 steJsonArray.put(steObj);
		   	 	}
		   	 	excObj.put("excep_stack", steJsonArray);
	    	 	typeValueObj.put(typename, excObj);

	    } catch (JSONException je) {
	    	if (Log.E) Log.e(TAG, "Failed creating Exception object for [" + typename + "] [" + excValue.getMessage() + "]", je);
	    	// If any put fails, the whole entry falls back to a typed null rather than a partly
	    	// filled exception object.
	    	typeValueObj = createTypeValueObject(typename, null);
	    }
	    return typeValueObj;	
	}
}
