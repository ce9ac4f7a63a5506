/*
 * Reflection and JSON helpers for proxy-backed data objects and the JSON messages that carry calls
 * between sides. They read message fields such as request-id, interface, method, uid and
 * api_level, and resolve class names, including primitive names, to Class objects. They sort types
 * against a fixed set of classes loaded once when the class initializes. They also build
 * collections, turn exceptions thrown by invoked methods into RuntimeExceptions, compare data
 * objects deeply through their getters and backing JSON, and remove JSON fields unknown to API
 * level 1 compatibility types. Shared state is a synchronized UID counter and a public debug flag.
 */
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflectionUtils {
	
	private static final String TAG = "ReflectionUtils";
	
	/**
	 * Resolved once at class load through getClassFromName. The isXxx checks below use
	 * isAssignableFrom on these, so subclasses and implementors match as well as the exact type.
	 */
	private static final Class<?> DATA_CLASS = getClassFromName("com.obsatro.navapp.internals.Data");
	private static final Class<?> INFO_CLASS = getClassFromName("com.obsatro.navapp.Info");
	
	private static final Class<?> DATA_OBJ_HANDLER_CLASS = getClassFromName("com.obsatro.navapp.internals.DataObjectInvocationHandler");
	private static final Class<?> CALLBACK_CLASS = getClassFromName("com.obsatro.navapp.internals.Callback");
	private static final Class<?> EXCEPTION_CLASS = getClassFromName("java.lang.Exception");
	private static final Class<?> RUNTIME_EXCEPTION_CLASS = getClassFromName("java.lang.RuntimeException");
	private static final Class<?> INTERNAL_EXCEPTION_CLASS = getClassFromName("com.obsatro.navui.api.NavAppInternalException");
	private static final Class<?> COLLECTION_CLASS = getClassFromName("java.util.Collection");
	private static final Class<?> COLLECTION_CLASS_LIST = getClassFromName("java.util.List");
	
	private static final Class<?> COLLECTION_CLASS_LIST_ARRAY = getClassFromName("java.util.ArrayList");
	
	private static final Class<?> JSON_CLASS = getClassFromName("org.json.JSONObject");
	private static final Class<?> JSON_ARRAY = getClassFromName("org.json.JSONArray");
	
	/**
	 * Fallback for getClassFromName, used only after Class.forName fails. Keys are primitive names
	 * as Class.getName prints them, plus the alias "bool", which maps to the same boolean.class as
	 * "boolean".
	 */
	private static final Map<String,Class<?>> sPrimitiveTypesMap;
	static {
		sPrimitiveTypesMap = new HashMap<String, Class<?>>();
		sPrimitiveTypesMap.put("int", int.class);
		sPrimitiveTypesMap.put("float", float.class);
		sPrimitiveTypesMap.put("long", long.class);
		sPrimitiveTypesMap.put("double", double.class);
		sPrimitiveTypesMap.put("bool", boolean.class);
		sPrimitiveTypesMap.put("byte", byte.class);
		sPrimitiveTypesMap.put("short", short.class);
		sPrimitiveTypesMap.put("char", char.class);
		sPrimitiveTypesMap.put("void", void.class);
		sPrimitiveTypesMap.put("boolean", boolean.class);
	}
	
	/**
	 * Scanned by isPrimitiveWrapper. The wrapper classes are final, so the isAssignableFrom test
	 * there acts as an exact match.
	 */
	private static final List<Class<?>> sPrimitiveWrapperTypesList;
	static {
		sPrimitiveWrapperTypesList = new ArrayList<Class<?>>();
		sPrimitiveWrapperTypesList.add(Integer.class);
		sPrimitiveWrapperTypesList.add(Float.class);
		sPrimitiveWrapperTypesList.add(Long.class);
		sPrimitiveWrapperTypesList.add(Double.class);
		sPrimitiveWrapperTypesList.add(Boolean.class);
		sPrimitiveWrapperTypesList.add(Byte.class);
		sPrimitiveWrapperTypesList.add(Short.class);
		sPrimitiveWrapperTypesList.add(Character.class);
		sPrimitiveWrapperTypesList.add(Void.class);
	}
	
	/**
	 * Last UID handed out, shared by all callers. It is only read or changed inside the
	 * synchronized getNewUid.
	 */
	private static int sUID;
	
	/**
	 * Returns -1 when "request-id" is missing or cannot be read as a number.
	 */
	static public int getRequestId(JSONObject json) {
		return json.optInt("request-id",-1);
	}
	
	  static void dumpObject(String tag, JSONObject json) {
		  dumpObject(tag,"Dumping JSON object",json);
	  }
	  
	  /**
	   * The info line and the pretty-printed JSON are both logged at debug level, indented by two
	   * spaces. A formatting JSONException is only logged, so dumping never fails the caller.
	   */
	  static void dumpObject(String tag, String info, JSONObject json) {
		  if(Log.D) {
			  Log.d(tag,info);
		  }
		  try {
			  if(Log.D) {
				  Log.d(tag,json.toString(2));  
			  }
		} catch (JSONException e) {
			if(Log.E) {
				Log.e(tag, "dumpObject - failed formatting JSON object to dump", e);
			}
		}
	  }
	
	  public static void addNewUidToDataObject(DataObjectInvocationHandler handler) {
		  int uid = getNewUid();
		  setUidToDataObject(handler,uid);
	  }
	  
	  /**
	   * Each handler can be given a UID only once. Zero is rejected because it is the "no UID"
	   * marker, and a handler whose getUid is already non-zero is rejected too. The value is
	   * stored through the handler's generic setter under the "uid" property.
	   */
	  public static void setUidToDataObject(DataObjectInvocationHandler handler, int uid) {
		  
		  if(uid==0) {
			  throw new NavAppInternalException("UID cannot be zero - class["+handler.getDataClass().getName()+"]");
		  }
		  int oldUid = handler.getUid();
		  if(oldUid != 0) {
			  throw new NavAppInternalException("DataObject ("+handler.getDataClass().getName()+") already contains a UID (check possible error in impl class)");
		  }
		  
		  handler.setter("uid", Integer.valueOf(uid));
	}
	  
	  /**
	   * Same rules as setUidToDataObject, applied to a raw JSON object. optInt returns 0 for a
	   * missing "uid", so a JSON object without the key passes the check.
	   */
	  static void addUidToDataObject(JSONObject json, int uid) {
		  
		  if(uid==0) {
			  throw new NavAppInternalException("Trying to remove UID from DataObject");
		  }
		  int oldUid = json.optInt("uid");
		  if(oldUid != 0) {
			  throw new NavAppInternalException("DataObject already contains a UID");
		  }

		  try {
			  json.put("uid", uid);
		} catch (JSONException e) {
			throw new NavAppInternalException("JSONException when trying to add UID",e);
		}
	}
	  
	// Never hands out zero, which marks a data object without a UID
	private static synchronized int getNewUid() {
		sUID++;
		// At overflow the counter goes from Integer.MAX_VALUE to Integer.MIN_VALUE and then counts
		// up through negative values. When it reaches 0, this step moves it on to 1.
		if(sUID == 0) {
			sUID++;
		}
		return sUID;
	}
	  
	/**
	 * Returns null when the "interface" key is absent, and likewise getMethodName for "method".
	 */
	static String getInterfaceName(JSONObject json) {
		return json.optString("interface",null);
	}
	
	static String getMethodName(JSONObject json) {
		return json.optString("method",null);
	}

	/**
	 * Emits one Class.getName string per parameter, in declaration order. For example, (int,
	 * String, String[]) gives ["int","java.lang.String","[Ljava.lang.String;"].
	 */
	static JSONArray getMethodParamsAsArray(Method m) {
		
		JSONArray json = new JSONArray();
		Class<?>[] params = m.getParameterTypes();
		for (Class<?> param : params) {
			json.put(param.getName());
		}
		return json;
	}

	/**
	 * Expects each array element to be a JSON object whose first key is a class or primitive name,
	 * as the inline examples show. The value under that key is ignored here, and the result keeps
	 * the array order.
	 */
	static Class<?>[] getMethodParamsTypes(JSONArray json) {
		
		try {
			
			Class<?>[] methodParams = new Class<?>[json.length()];

			for (int index = 0; index < methodParams.length; index++) {
				JSONObject elementJson = json.getJSONObject(index);						// {"com.obsatro.navapp.Data1ToTestInsideData":{...}} or {"int": 2}
				@SuppressWarnings("unchecked")
				Iterator<String> keys = elementJson.keys();
				// An element with no key cannot name a type, so it is rejected instead of leaving
				// a null slot in the result.
				if(!keys.hasNext()) {
					throw new NavAppInternalException("Malformatted JSONObject"); //shouldn't happen
				}
				
				String className = keys.next();			// "com.obsatro.navapp.Data1ToTestInsideData" or "int"
				
				methodParams[index] = getClassFromName(className);
			}

			return methodParams;
			
		} catch (JSONException e) {
			throw new NavAppInternalException("Cannot extract arguments",e);
		}
		
	}
	
	/**
	 * Class.forName throws for primitive names, so "int" falls through to the map and returns
	 * int.class. A name found in neither place raises NavAppInternalException, never
	 * ClassNotFoundException.
	 */
	static Class<?> getClassFromName(String name) {
		
		Class<?> clazz;

		try {
			clazz = Class.forName(name);
		} catch (ClassNotFoundException e) {

			if(Log.V) {
				Log.v(TAG+".getClassFromName","Cannot find class["+name+"] trying to find a Primitive type instead...");
			}

			if(sPrimitiveTypesMap.containsKey(name)) {
				clazz = sPrimitiveTypesMap.get(name);
			} else {
				throw new NavAppInternalException("Cannot find class["+name+"]");
			}
			
		}

		return clazz;
	}

	/**
	 * Returns the result of the first public method, inherited ones included, whose return type is
	 * exactly the named interface. It returns null when the object is null or no method matches.
	 * The method is invoked with no arguments.
	 */
	static Object getInterfaceImplFromObject(Object object, String interfaceName) {

		Object returnObj = null;
		
		
		if(object != null) {
			
			Class<?> impl = object.getClass();
			
			Class<?> interfaceClazz = getClassFromName(interfaceName);
			
			Method[] methods = impl.getMethods();
			for (Method method : methods) {
				
				Class<?> returnType = method.getReturnType();
				
				// Identity comparison: a method that returns a subtype or supertype of the
				// interface does not match.
				if(returnType == interfaceClazz) {

					returnObj = invokeMethod(method, object);
					break;
				}
				
			}
		}
		
		return returnObj;
	}
	
	/**
	 * Argument and access failures become NavAppInternalException. An exception thrown inside the
	 * invoked method arrives as InvocationTargetException and is rethrown wrapped in a plain
	 * RuntimeException, so the original stays reachable through the cause chain that
	 * createExceptionForInvokeError walks.
	 */
	static Object invokeMethod(Method method, Object object, Object ... params) {

		Object returnObject;
		
		try {
			
			returnObject = method.invoke(object,params);
			
		} catch(IllegalArgumentException e) {

			throw new NavAppInternalException(e);
			
		} catch(IllegalAccessException e) {

			throw new NavAppInternalException(e);
			
		} catch (InvocationTargetException e) {
			
			throw new RuntimeException(e);
			
		}
		
		return returnObject;
	}
	
	static boolean isTypeNamePrimitive(String className) {
		return sPrimitiveTypesMap.containsKey(className);
	}

	static boolean isPrimitiveWrapper(Class<?> clazz) {
		
		for (Class<?> primitive : sPrimitiveWrapperTypesList) {
			if(primitive.isAssignableFrom(clazz)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only true primitives and String qualify. Wrapper types such as Integer return false here and
	 * are covered by isPrimitiveWrapper.
	 */
	static boolean isPrimitiveOrStringClass(Class<?> clazz) {

		return clazz.isPrimitive() || clazz.getName().equals("java.lang.String");
	}

	static boolean isEnumClass(Class<?> clazz) {
		
		return clazz.isEnum();
	}
	
	static boolean isDataClass(Class<?> clazz) {

		return DATA_CLASS.isAssignableFrom(clazz);
	}

	static boolean isInfoClass(Class<?> clazz) {

		return INFO_CLASS.isAssignableFrom(clazz);
	}
	
	static Method[] getInfoClassMethods() {
		return INFO_CLASS.getDeclaredMethods();
	}

	/**
	 * Looks for a public method with no parameters first. For Info types it then falls back to
	 * Info's method of the same name taking one String. If that is also missing, the
	 * NoSuchMethodException from the Info lookup propagates.
	 */
	static Method getMethodOrInfoClassMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
		
		Method m;
		
		try {
			m = clazz.getMethod(methodName);
		} catch (NoSuchMethodException e) {
			if(isInfoClass(clazz)) {
				m = INFO_CLASS.getMethod(methodName, String.class);

			} else {
				throw e;
			}
		}
		
		return m;
	}
	
	static boolean isJsonClass(Class<?> clazz) {

		return JSON_CLASS.isAssignableFrom(clazz);
	}
	
	static boolean isJsonArray(Class<?> clazz) {

		return JSON_ARRAY.isAssignableFrom(clazz);
	}

	static boolean isListenerClass(Class<?> clazz) {

		return CALLBACK_CLASS.isAssignableFrom(clazz);
	}

	static boolean isExceptionClass(Class<?> clazz) {

		return EXCEPTION_CLASS.isAssignableFrom(clazz);
	}
	
	static public boolean isInternalException(Class<?> clazz) {

		return INTERNAL_EXCEPTION_CLASS.isAssignableFrom(clazz);
	}
	
	static boolean isRuntimeExceptionClass(Class<?> clazz) {

		return RUNTIME_EXCEPTION_CLASS.isAssignableFrom(clazz);
	}
	
	static boolean  isCollectionClass(Class<?> clazz) {

		return COLLECTION_CLASS.isAssignableFrom(clazz);
	}

	static Iterator<?>  getCollectionIterator(Object object) {

		return ((Collection<?>)object).iterator();
	}
	
	/**
	 * Only List subtypes are supported, and each one is reported as "java.util.List". For example,
	 * ArrayList or LinkedList gives "java.util.List", while a Set throws.
	 */
	static String getCollectionType(Class<?> clazz) {
		
		String typeName;
		
		
		if(isCollectionClass(clazz) && COLLECTION_CLASS_LIST.isAssignableFrom(clazz)) {
			typeName = COLLECTION_CLASS_LIST.getName();
		} else {
			throw new NavAppInternalException("getCollectionType - non supported Collection type ["+clazz.getName()+"]");
		}
		
		return typeName;
	}
	
	/**
	 * Any List type gets a new empty ArrayList, so a request for LinkedList still yields an
	 * ArrayList. Types that are not Lists throw.
	 */
	static Object createCollection(Class<?> clazz) {

		Object collection = null;
		
		if(isCollectionClass(clazz) && COLLECTION_CLASS_LIST.isAssignableFrom(clazz)) {
			try {
				collection = COLLECTION_CLASS_LIST_ARRAY.newInstance();
			} catch (InstantiationException e) {
				throw new NavAppInternalException("Failed instantiating ["+COLLECTION_CLASS_LIST_ARRAY.getName()+"]",e);
			} catch (IllegalAccessException e) {
				throw new NavAppInternalException("Can't access constructor for ["+COLLECTION_CLASS_LIST_ARRAY.getName()+"]",e);
			}
		} else {
			throw new NavAppInternalException("getCollectionType - non supported Collection type ["+clazz.getName()+"]");
		}
		
		return collection;
	}

	/**
	 * Returns the collection's own add result, which can be false, for example for a set that
	 * already holds the element.
	 */
	static boolean addObjectToCollection(Object collection, Object object) {

		boolean returnValue;

		if(isCollectionClass(collection.getClass())) {
			
			@SuppressWarnings("unchecked")
			Collection<Object> collectionObj = (Collection<Object>) collection;
			
			returnValue = collectionObj.add(object);
			
		} else {
			throw new NavAppInternalException("addObjectToCollection - NOT a collection ["+collection.getClass().getName()+"]");
		}
		
		return returnValue;
	}

	static boolean isDataObjectHandlerClass(Class<?> clazz) {

		return DATA_OBJ_HANDLER_CLASS.isAssignableFrom(clazz);
	}

	/**
	 * The handler is checked with isAssignableFrom before the cast, so a wrong object raises
	 * NavAppInternalException instead of ClassCastException.
	 */
	static Class<?> getDataClassFromHandler(Object handler) {
		
		Class<?> dataClass;
		
		if(isDataObjectHandlerClass(handler.getClass())) {
			
			DataObjectInvocationHandler dataHandler = DataObjectInvocationHandler.class.cast(handler);
			dataClass = dataHandler.getDataClass();
			
		} else {
			throw new NavAppInternalException("getDataClassFromHandler - Object ("+handler.getClass().getName()+") is NOT a DataObjectInvocationHandler");
		}
		
		return dataClass;
	}
	
	static boolean isListener(String methodName) {
		return methodName.endsWith("Listener");
	}

	/**
	 * Pure prefix checks on the name. Any name starting with "get", including "getClass", counts
	 * as a getter, and callers filter further.
	 */
	static boolean isMethodGetter(String methodName) {
		return methodName.startsWith("get");
	}
	
	static boolean isMethodInfoClassAttributeGetter(Class<?> objectClass, String methodName) {
		return isInfoClass(objectClass) && methodName.startsWith("getAttribute");
	}

	static boolean isMethodSetter(String methodName) {
		return methodName.startsWith("set");
	}
	
	/**
	 * Keeps the text after the last dot, so "com.obsatro.navapp.Route" gives "Route". A name with
	 * no dot is returned unchanged.
	 */
	static String extractClassName(String fullClassName) {
		
		String className = fullClassName;
		
		int lastPointPos = fullClassName.lastIndexOf(".");
		
		if(lastPointPos != -1) {
			className = fullClassName.substring(lastPointPos+1);
		}
		
		return className;
	}

	static String extractInterfaceNameFromMethod(Method m) {
		return m.getDeclaringClass().getName();
	}
	
	/**
	 * For example, ("com.x", "Route") gives "com.x.RouteImpl".
	 */
	static String constructFullClassNameImpl(String packageName, String nonFullClassName) {
		return packageName + "." + nonFullClassName + "Impl";
	}

	/**
	 * A missing "api_level" reads as 0, which is compared against the new-protocol threshold.
	 */
	static boolean dataObjectWithNewProtocol(JSONObject json) {
		
		int apiLevel = json.optInt("api_level", 0);
		
		if(apiLevel >= ReflectionConstants.API_LEVEL_WITH_NEW_PROTOCOL) {
			return true;
		}

		return false;
	}

	static int dataObjectProtocolVersion(JSONObject json) {
		
		return json.optInt("api_level", 0);
	}
	
	/**
	 * Needs a public constructor taking one String. The result is null when the class is not a
	 * RuntimeException or when any reflective step fails. Each failure is logged, never thrown, so
	 * callers must handle null.
	 */
	public static RuntimeException createRuntimeExceptionFromClass(Class<?> clazz, String message) {
		
		RuntimeException runtimeException = null;
		
		if(isRuntimeExceptionClass(clazz)) {
			
			Class<?>[] methodParams = new Class<?>[1];
			methodParams[0] = String.class;
			
			try {
				Constructor<?> constructorMethod = clazz.getConstructor(methodParams);
				
				try {
					Object[] params = new Object[1];
					params[0] = message;
					Object object = constructorMethod.newInstance(params);
					
					runtimeException = (RuntimeException)object;
					
				} catch (IllegalArgumentException e) {
					runtimeException = null;
					if(Log.E) {
						Log.e(TAG, "createRuntimeExceptionFromClass wrong arguments ["+message+"]", e);
					}
				} catch (InstantiationException e) {
					runtimeException = null;
					if(Log.E) {
						Log.e(TAG, "createRuntimeExceptionFromClass failed instantiating", e);
					}
				} catch (IllegalAccessException e) {
					runtimeException = null;
					if(Log.E) {
						Log.e(TAG, "createRuntimeExceptionFromClass failed accessing", e);
					}
				} catch (InvocationTargetException e) {
					runtimeException = null;
					if(Log.E) {
						Log.e(TAG, "createRuntimeExceptionFromClass failed invoking", e);
					}
				}
				
			} catch (NoSuchMethodException e) {
				runtimeException = null;
				if(Log.E) {
					Log.e(TAG, "createRuntimeExceptionFromClass failed finding contructor", e);
				}
			}

		} else {
			if(Log.D) {
				Log.d(TAG, "createRuntimeExceptionFromClass this IS NOT a RuntimeException");
			}
			
		}
		
		return runtimeException;
	}	

	/**
	 * Walks to the innermost cause, then tries to build an exception of that cause's class with a
	 * message naming the method and interface. For example, an innermost
	 * IllegalStateException("x") from method "start" on "I" becomes IllegalStateException("when
	 * calling 'start' on class 'I', message 'x'").
	 */
	static public RuntimeException createExceptionForInvokeError(Throwable throwable, JSONObject json, String interfaceName) {

		String methodName = ReflectionUtils.getMethodName(json);
		Throwable topLevelCause = throwable;
		
		// walk down to the innermost cause
		Throwable t = throwable;
		while(t != null) {
			topLevelCause = t;
			t = t.getCause();
		}

		StringBuilder builder = new StringBuilder();
		
		builder.append("when calling '");
		builder.append(methodName);
		builder.append("' on class '");
		builder.append(interfaceName);
		builder.append("', message '");
		builder.append(topLevelCause.getMessage());
		builder.append("'");
		
		StackTraceElement[] stack = topLevelCause.getStackTrace();
		
		String originalExceptionClassName = topLevelCause.getClass().getName();
		
		if(Log.D) {
			Log.d(TAG, "createExceptionForInvokeError - topLevelCause name["+originalExceptionClassName+"] creating Exception with message["+builder.toString()+"]");
		}
		
		// The class is looked up again by name, and the innermost cause's stack trace is copied
		// either way, so the trace points at the original failure site.
		RuntimeException exception = ReflectionUtils.createRuntimeExceptionFromClass(ReflectionUtils.getClassFromName(originalExceptionClassName), builder.toString());
		
		if(exception != null) {
			exception.setStackTrace(stack);
		} else {
			// Fallback for checked exceptions or classes without a String constructor. The class
			// name is prefixed to the message, for example "java.io.IOException when calling ...".
			builder.insert(0 , topLevelCause.getClass().getName()+" ");
			exception = new RuntimeException(builder.toString());
			exception.setStackTrace(stack);
		}
		
		return exception;
	}
	
	/**
	 * Takes the interface name from the message's "interface" key, which may be null.
	 */
	static public RuntimeException createExceptionForInvokeError(Throwable throwable, JSONObject json) {

		String interfaceName = getInterfaceName(json);

		return createExceptionForInvokeError(throwable, json, interfaceName);
	}
	
	
	/**
	 * Public and mutable. When true and verbose logging is on, the comparison methods log each
	 * step, while failure logs appear regardless.
	 */
	@com.obsatro.navui.api.util.SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
	public static boolean DEBUG_DATA_OBJECT_COMPARISON = false;
	
	
	  /**
	   * Two nulls are equal, and exactly one null is not. Otherwise both must be Data objects of
	   * the same runtime class, and every getter must return equal values, with nested Data and
	   * JSONObject results compared recursively.
	   */
	  public static boolean compareTwoDataObjects(Data obj1, Data obj2) {

		  if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
			  Log.v(TAG, ">> compareTwoDataObjects obj1["+obj1+"] obj2["+obj2+"]");
		  }

		  if(obj1 == null || obj2 == null) {
			  if(obj1 != obj2) {
				  if(Log.V) {
					  Log.v(TAG, "compareTwoDataObjects fail obj1["+obj1+"] obj2["+obj2+"]");
				  }
				  return false;
			  }
			  return true;
		  }

		  if(!ReflectionUtils.isDataClass(obj1.getClass())) {
			  
			  if(Log.V) {
				  Log.v(TAG, "compareTwoDataObjects fail arg 1 ["+obj1+"] is not a Data object");
			  }
			  return false;
		  }
		  if(!ReflectionUtils.isDataClass(obj2.getClass())) {
			  if(Log.V) {
				  Log.v(TAG, "compareTwoDataObjects fail arg 2 ["+obj2+"] is not a Data object");
			  }
			  return false;
		  }
		  if(!obj1.getClass().equals(obj2.getClass())) {
			  if(Log.V) {
				  Log.v(TAG, "compareTwoDataObjects fail Data objects are not the same class");
			  }
			  return false;
		  }

		  Method[] methodsDataObj2 = obj2.getClass().getMethods();
		  Method[] methodsDataObj1 = obj1.getClass().getMethods();
		  
		  if(methodsDataObj1.length != methodsDataObj2.length) {
			  if(Log.V) {
				  Log.v(TAG, "compareTwoDataObjects fail different number of methods ["+methodsDataObj1.length+"]["+methodsDataObj2.length+"]");
			  }
			  return false;
		  }
		  
		  for (Method methodObj1 : methodsDataObj1) {

			  String methodName = methodObj1.getName();
			  
			  // Proxy.class.getMethods includes Object's public methods as well as Proxy's static
			  // ones. Because of this, "getClass" and "getInvocationHandler" are skipped even
			  // though they start with "get".
			  if(!ReflectionUtils.isMethodGetter(methodName) || isProxyMethod(methodName)) {
				  continue;
			  }
			  
			  if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
				  Log.v(TAG, "   > methodName["+methodName+"]");
			  }
			  
			  Class<?> returnType = methodObj1.getReturnType();
			  
			  // Info attribute getters are compared through the backing JSON instead of by
			  // invoking them.
			  if(ReflectionUtils.isMethodInfoClassAttributeGetter(obj1.getClass(), methodName)) {
				  if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
					  Log.v(TAG, "     isAttributeGetter");
				  }
				  if(!compareTwoAttributeGetterMethods(obj1, obj2, methodObj1, methodName)) {
					  return false;
				  }
				  
			  } else {
				  
				  Object obj1Return = null;
				  Object obj2Return = null;
				  // Reflective failures count as a null result. For example, a getter that needs
				  // arguments fails the no-argument call on both objects, so both sides become
				  // null and compare as equal. Exceptions thrown inside the getter come back as
				  // RuntimeException and are not caught here.
				  try {
					  obj1Return = invokeMethod(methodObj1, obj1 );
				  } catch (NavAppInternalException e) {
					  obj1Return = null;
				  }
				  try {
					  obj2Return = invokeMethod(methodObj1, obj2 );
				  } catch (NavAppInternalException e) {
					  obj2Return = null;
				  }
				  
				  
				  // The branch is chosen by the declared return type, not the runtime value, so
				  // the casts match the getter's signature.
				  if(ReflectionUtils.isDataClass(returnType)) {
					  if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
						  Log.v(TAG, "     isDataClass["+returnType+"]");
					  }
					  if(!compareTwoDataObjects((Data)obj1Return, (Data)obj2Return)) {
						  return false;
					  }
					  
				  } else if(ReflectionUtils.isJsonClass(returnType)) {
					  if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
						  Log.v(TAG, "     isJsonClass["+returnType+"]");
					  }
					  if(!compareTwoJSONObjects((JSONObject)obj1Return, (JSONObject)obj2Return)) {
						  return false;
					  }
					  
				  } else {

					  if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
						  Log.v(TAG, "     comparing ["+obj1Return+"]["+obj2Return+"]");
					  }
					  
					  // Null-safe equality: two nulls match, exactly one null fails, and otherwise
					  // equals decides.
					  if(obj1Return != null && obj2Return != null) {
						  if(!obj1Return.equals(obj2Return)) {
							  if(Log.V) {
								  Log.v(TAG, "compareTwoDataObjects fail method["+methodName+"] ret1["+obj1Return+"] ret2["+obj2Return+"]");
							  }
							  return false;
						  }
					  } else {
						  if(obj1Return != obj2Return) {							  
							  if(Log.V) {
								  Log.v(TAG, "compareTwoDataObjects fail method["+methodName+"] ret1["+obj1Return+"] ret2["+obj2Return+"]");
							  }
							  return false;
						  }
					  }
					  
				  }
			  }
		  }
		  
		  return true;
	}
	
	/**
	 * Matches by name only, against every public method of Proxy, including those inherited from
	 * Object.
	 */
	private static boolean isProxyMethod(String methodName) {
		
		Method[] methods = Proxy.class.getMethods();
		
		for (Method method : methods) {
			if(methodName.equals(method.getName())) {
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * Both objects are re-checked as Info types with an attribute-getter name. Only getters with
	 * exactly one parameter are compared. Any other arity passes without comparison. The objects
	 * must be proxies whose handler is a DataObjectInvocationHandler.
	 */
	private static boolean compareTwoAttributeGetterMethods(Data obj1, Data obj2, Method infoAttributeGetter, String infoNameAttribute) {

		if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
			Log.v(TAG, ">> compareTwoAttributeGetterMethods methodName["+infoNameAttribute+"]");
		}
		
		if(!ReflectionUtils.isMethodInfoClassAttributeGetter(obj1.getClass(), infoNameAttribute)) {
			  if(Log.V) {
				  Log.v(TAG, "compareTwoAttributeGetterMethods fail arg 1 ["+obj1+"] is not a AttributeGetter object");
			  }
			  return false;
		}
		if(!ReflectionUtils.isMethodInfoClassAttributeGetter(obj2.getClass(), infoNameAttribute)) {
			  if(Log.V) {
				  Log.v(TAG, "compareTwoAttributeGetterMethods fail arg 2 ["+obj2+"] is not a AttributeGetter object");
			  }
			  return false;
		}

		Class<?>[] params = infoAttributeGetter.getParameterTypes();
		
		if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
			Log.v(TAG, "   > params["+params.length+"]");
		}
		  
		
		if(params.length == 1) {

			// single-parameter attribute getters are compared through the JSON stored under the method name

			DataObjectInvocationHandler objectHandler1 = (DataObjectInvocationHandler) Proxy.getInvocationHandler(obj1);
			JSONObject json1 = objectHandler1.getData();
			JSONObject jsonObj1 = json1.optJSONObject(infoNameAttribute);
			
			DataObjectInvocationHandler objectHandler2 = (DataObjectInvocationHandler) Proxy.getInvocationHandler(obj2);
			JSONObject json2 = objectHandler2.getData();
			JSONObject jsonObj2 = json2.optJSONObject(infoNameAttribute);
			
			if(!compareTwoJSONObjects(jsonObj1, jsonObj2)) {
				return false;
			}
			
		}
		
		return true;
	}
	
	/**
	 * Nulls are handled as in compareTwoDataObjects. Both JSON objects must then have the same key
	 * count, and each key of obj1 must hold an equal value in obj2, with nested JSONObjects
	 * compared recursively.
	 */
	private static boolean compareTwoJSONObjects(JSONObject obj1, JSONObject obj2) {

		if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
			Log.v(TAG, ">> compareTwoJSONObjects obj1["+obj1+"] obj2["+obj2+"]");
		}

		if(obj1 == null || obj2 == null) {
			if(obj1 != obj2) {
				  if(Log.V) {
					  Log.v(TAG, "compareTwoJSONObjects fail obj1["+obj1+"] obj2["+obj2+"]");
				  }
				  return false;
			  }
			if(Log.V) {
				  Log.v(TAG, "compareTwoJSONObjects both are null");
			  }
			return true;
		}

		  if(!ReflectionUtils.isJsonClass(obj1.getClass())) {
			  if(Log.V) {
				  Log.v(TAG, "compareTwoJSONObjects fail arg 1 ["+obj1+"] is not a JSONObject");
			  }
			  return false;
		  }
		  if(!ReflectionUtils.isJsonClass(obj2.getClass())) {
			  if(Log.V) {
				  Log.v(TAG, "compareTwoJSONObjects fail arg 2 ["+obj2+"] is not a JSONObject");
			  }
			  return false;
		  }
		  // With equal counts, the per-key loop below also proves that obj2 has no extra keys. Any
		  // key of obj1 missing from obj2 gives a null val2 and fails.
		  if(obj1.length() != obj2.length()) {
			  if(Log.V) {
				  Log.v(TAG, "compareTwoJSONObjects fail different number of keys ["+obj1.length()+"]["+obj2.length()+"]");
			  }
			  return false;
		  }
		  
		  @SuppressWarnings("unchecked")
		  Iterator<String> keys = obj1.keys();
		  
		  while(keys.hasNext()) {
			
			  String key = keys.next();
			  
			  if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
				  Log.v(TAG, "   > json-key["+key+"]");
			  }
			  
			  Object val1 = obj1.opt(key);
			  Object val2 = obj2.opt(key);
			  
			  // Recursion is chosen by val1's class, and all other values are compared with
			  // equals. For example, Integer 3 and Integer 3 match, while Integer 3 and Long 3 do
			  // not.
			  if(val1 != null && val2 != null) {
				  
				  if(ReflectionUtils.isJsonClass(val1.getClass())) {
					  if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
						  Log.v(TAG, "     isJsonClass["+val1.getClass()+"]");
					  }
					  if(!compareTwoJSONObjects((JSONObject)val1, (JSONObject)val2)) {
						  return false;
					  }
					  
				  } else {
					  
					  if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
						  Log.v(TAG, "     comparing ["+val1+"]["+val2+"]");
					  }
					  
					  if(!val1.equals(val2)) {
						  if(Log.V) {
							  Log.v(TAG, "compareTwoJSONObjects fail method["+key+"] ret1["+val1+"] ret2["+val2+"]");
						  }
						  return false;
					  }
				  }
			  } else {			  
				  
				  if(DEBUG_DATA_OBJECT_COMPARISON && Log.V) {
					  Log.v(TAG, "     comparing ["+val1+"]["+val2+"]");
				  }
				  
				  // Reached only when at least one value is null, so this passes only when both
				  // are null.
				  if(val1 != val2) {
					  if(Log.V) {
						  Log.v(TAG, "compareTwoJSONObjects fail method["+key+"] ret1["+val1+"] ret2["+val2+"]");
					  }
					  return false;
				  }
			  }
		  }
		  
		  return true;
	}
	
	
	/**
	 * Removes from the object's backing JSON every key named after a public method of interf that
	 * the API level 1 compatibility type of the same simple name lacks. It recurses into kept
	 * getters that return Data objects. Nothing changes when the object is null or no
	 * compatibility type exists. The object must be a proxy with a DataObjectInvocationHandler.
	 */
	public static void filterOutNewAPIs(final Class<?> interf, final Object object) {
		
		Class<?> compatibilityClass;
		
		if(object == null) {
			return;
		}
		
		DataObjectInvocationHandler objectHandler = (DataObjectInvocationHandler) Proxy.getInvocationHandler(object);
		JSONObject json = objectHandler.getData();
		
		String fullInterfaceName = interf.getName();

		try {
			// A missing compatibility type surfaces as NavAppInternalException from
			// getClassFromName and is treated as nothing to filter.
			compatibilityClass = getCompatibilityClass(fullInterfaceName);
		} catch (NavAppInternalException e) {
			if(Log.I) {
				Log.i(TAG, "filterOutNewAPIs can't find [" + fullInterfaceName + "]");
			}
			return;
		}

		Method[] compatClassMethods = compatibilityClass.getMethods();
		// iterate through new class (to be used for new protocol) and check if it is in API level1 class (for old protocol), if not remove
		
		Method[] methods = interf.getMethods();

		for (Method m : methods) {
			
			String methodName = m.getName();
			
			// Methods match by name alone, so an overload kept in the compatibility type keeps
			// every overload of that name.
			if(checkIfMethodExist(compatClassMethods,methodName)) {

				Class<?> returnType = m.getReturnType();
				
				if(isDataClass(returnType)) {
					
					Object obj = invokeMethod(m, object);
					
					if(obj != null) {
						filterOutNewAPIs(returnType, obj);
					}
					
				}
				
				continue;
			}
			
			try {
				if(Log.I) {
					Log.i(TAG, "filterOutNewAPIs is removing [" + methodName + "] from [" + fullInterfaceName + "]");
				}
				// With org.json, putting a null value removes the key, so the field simply
				// disappears from the data sent on.
				json.put(methodName, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Linear name search over the compatibility type's public methods, ignoring parameter types.
	 */
	private static boolean checkIfMethodExist(Method[] methods, String method) {
		
		for(Method m : methods) {
			String mName = m.getName();
			if(method.equals(mName)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Lookup uses only the simple name, e.g. "com.obsatro.navapp.Route" becomes
	 * "com.obsatro.navapp.compatibility.apilevel1.Route"; throws NavAppInternalException when no
	 * such class exists.
	 */
	private static Class<?> getCompatibilityClass(String fullInterfaceName) {
		
		String nonFullClassName = extractClassName(fullInterfaceName);

		String fullClassNameCompatibility = "com.obsatro.navapp.compatibility.apilevel1."+nonFullClassName;
		
		return getClassFromName(fullClassNameCompatibility);
	}
	
	/**
	 * True for any level below the filtering threshold, so clients at or above it receive
	 * unfiltered objects.
	 */
	public static boolean clientNeedApiFiltering(int clientApiLevel) {

		if(clientApiLevel < ReflectionConstants.API_LEVEL_THAT_DO_NOT_NEED_FILTERING) {
			return true;
		}
		
		return false;
	}

	/**
	 * Uses the same threshold as dataObjectWithNewProtocol, applied to a client's level instead of
	 * a message's api_level.
	 */
	public static boolean clientSupportsNewProtocol(int clientApiLevel) {
		
		if(clientApiLevel >= ReflectionConstants.API_LEVEL_WITH_NEW_PROTOCOL) {
			return true;
		}
		
		return false;
	}
}
