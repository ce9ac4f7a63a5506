/*
 * Tests the client library's internal pieces one at a time: listener proxies that pack calls into
 * JSON messages, replaying those messages onto a receiver, the callback registry, data-object
 * proxies, error building and coordinate conversion. The listener helper routes every message a
 * ListenerInvocationHandler emits into the shared mSent list. overParcel then writes each message
 * into a Parcel and reads it back, so assertions see only what survives marshalling. Robolectric
 * supplies the Android Parcel.
 */
package com.obsatro.navapp.internals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.obsatro.navapp.Build;
import com.obsatro.navapp.Info;
import com.obsatro.navapp.LocationManager;
import com.obsatro.navapp.LocationManager.LocationListener;
import com.obsatro.navapp.Routeable;
import com.obsatro.navui.api.ApiMessage;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * NavApp's side of a reply, and the rules that the library's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalsTest {

    /**
     * Data-object interface with a getter for each primitive kind, a nested object, a list of
     * nested objects and keyed attribute accessors, used to probe what DataObjectInvocationHandler
     * returns for set, unset and keyed values.
     */
    public interface Sample extends Info {
        byte getByte();

        short getShort();

        char getChar();

        boolean getFlag();

        long getTotal();

        int getCount();

        void setCount(int count);

        Sample getInner();

        void setInner(Sample inner);

        List<Sample> getList();

        void setList(List<Sample> list);

        int getAttributeSize(String key);

        int getAttributeSize(String key, int fallback);

        void setAttributeSize(String key, int size);

        double getAttributeShare(String key);

        char getAttributeInitial(String key);
    }

    /**
     * Its one method mixes a boxed number, a list of Routeables, an enum and an exception, so one
     * reply covers each argument kind the reply path must rebuild. Being a single-method
     * interface, it can also be written as a lambda receiver.
     */
    public interface Sink extends Callback {
        void onValues(Long number, List<Routeable> places, ApiType.Type type, Exception error);
    }

    /**
     * Messages in the order the proxies emitted them; tests read them by index, which works
     * because JUnit makes a new test instance, and so an empty list, for every test.
     */
    private final List<ApiMessage> mSent = new ArrayList<>();

    /**
     * Calls on the returned proxy go to ListenerInvocationHandler, tagged with requestId and the
     * client level, and the messages it builds are appended to mSent.
     */
    private <T> T listener(Class<T> type, int requestId, int clientApiLevel) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                new ListenerInvocationHandler(requestId, mSent::add, type, clientApiLevel)));
    }

    /**
     * Rewinding to position 0 before the read is required: after writing, the position sits at the
     * end of the data and createFromParcel would read nothing.
     */
    private static JSONObject overParcel(ApiMessage message) {
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return ApiMessage.CREATOR.createFromParcel(parcel).getObject();
    }

    /**
     * Empty Sample at the library's own API level, with no values set.
     */
    private static Sample sample() {
        return (Sample) new DataObjectInvocationHandler(Sample.class, Build.Version.API_LEVEL)
                .createProxyInstance();
    }

    @Test
    public void listenerCallIsPackedForTheClient() throws Exception {
        // 2500000 microdegrees of longitude is packed as 2.5 degrees; args[0] nests the
        // Routeable's getter values under the Routeable interface name.
        listener(LocationListener.class, 42, 2).onLocationChange(
                NavAppClientUtils.makeRouteableFromMicroDegrees(1500000, 2500000, 2));
        JSONObject reply = overParcel(mSent.get(0));
        assertEquals(42, ReflectionUtils.getRequestId(reply));
        assertEquals(LocationListener.class.getName(), ReflectionUtils.getInterfaceName(reply));
        assertEquals("onLocationChange", ReflectionUtils.getMethodName(reply));
        JSONObject position = reply.getJSONArray("args").getJSONObject(0)
                .getJSONObject(Routeable.class.getName());
        assertEquals(2.5, position.getDouble("getLongitude"), 0);

        // Two proxies with the same type and request id must be equal, while null, a string
        // holding the id and a data-object proxy must not be.
        LocationListener same = listener(LocationListener.class, 42, 2);
        assertEquals(same, listener(LocationListener.class, 42, 2));
        assertFalse(same.equals(null) || same.equals("42") || same.equals(sample()));
    }

    @Test
    public void repliesComeBackAsTheListenersTypes() throws Exception {
        Sink sink = listener(Sink.class, 7, 4);
        IllegalStateException failure = new IllegalStateException("broken");
        sink.onValues(5L, Arrays.asList(NavAppClientUtils.makeRouteable(1.5, 2.5, 8),
                NavAppClientUtils.makeRouteable(3.5, 4.5, 8)), ApiType.Type.REGISTER, failure);
        // The second call passes nulls and a checked exception, to cover the null and
        // exception-wrapping paths.
        sink.onValues(6L, null, null, new IOException("checked"));

        List<Object> got = new ArrayList<>();
        Sink receiver = (number, places, type, error) -> got.addAll(
                Arrays.asList(number, places, type, error));
        // Each message is replayed onto the lambda, which flattens every call's four arguments
        // into got: the first call fills indexes 0 to 3 and the second fills 4 to 7.
        for (ApiMessage message : mSent) {
            ReflectionInvoker.invokeReply(overParcel(message), receiver, Build.Version.API_LEVEL);
        }
        assertEquals(5L, got.get(0));
        List<?> places = (List<?>) got.get(1);
        assertEquals(2, places.size());
        assertEquals(3.5, ((Routeable) places.get(1)).getLatitude(), 0);
        assertSame(ApiType.Type.REGISTER, got.get(2));
        Exception rebuilt = (Exception) got.get(3);
        // The unchecked exception comes back as its own class, keeping its message and top stack
        // frame.
        assertEquals(IllegalStateException.class, rebuilt.getClass());
        assertEquals("broken", rebuilt.getMessage());
        assertEquals(failure.getStackTrace()[0].toString(), rebuilt.getStackTrace()[0].toString());
        assertEquals(Arrays.asList(6L, null, null), got.subList(4, 7));
        // The checked IOException is not rebuilt as itself; it arrives as a RuntimeException whose
        // message is the class name, a space, then the original message.
        assertEquals(RuntimeException.class, got.get(7).getClass());
        assertEquals("java.io.IOException checked", ((Exception) got.get(7)).getMessage());
    }

    @Test
    public void registryKeepsListenersByTheirApiType() throws Exception {
        ClientCallbackRegistry registry = new ClientCallbackRegistry();
        ApiType[] types = new ApiType[3];
        // Storing each annotation at its Type's ordinal makes types[i] the one whose Type has
        // ordinal i, whatever order the names are listed in.
        for (String name : Arrays.asList("getCurrentLocation", "registerLocationListener",
                "unregisterLocationListener")) {
            ApiType type = LocationManager.class.getMethod(name, LocationListener.class)
                    .getAnnotation(ApiType.class);
            types[type.value().ordinal()] = type;
        }
        Object listener = new Object();

        // A callback registered under types[0] is handed out once; the second lookup of its id
        // gives null.
        int oneShot = registry.registerCallback(types[0], listener);
        int registered = registry.registerCallback(types[1], listener);
        assertSame(listener, registry.getCallback(oneShot));
        assertNull(registry.getCallback(oneShot));

        // Registering the same listener again under types[1] returns the existing id, and repeated
        // lookups keep returning the listener.
        assertEquals(registered, registry.registerCallback(types[1], listener));
        assertSame(listener, registry.getCallback(registered));
        assertSame(listener, registry.getCallback(registered));
        // Under types[2] the listener's old id comes back and later lookups give null; a second
        // types[2] call for it throws IllegalArgumentException.
        assertEquals(registered, registry.registerCallback(types[2], listener));
        assertNull(registry.getCallback(registered));
        assertThrows(IllegalArgumentException.class,
                () -> registry.registerCallback(types[2], listener));
    }

    @Test
    public void dataObjectsNarrowDefaultAndWriteThroughNestedObjectsOnly() {
        DataObjectInvocationHandler handler = new DataObjectInvocationHandler(Sample.class,
                Build.Version.API_LEVEL);
        // Raw values set by getter name are narrowed on read like a Java cast: 300 as a byte is
        // 300 - 256 = 44, 70000 as a short is 70000 - 65536 = 4464, and a string gives its first
        // character.
        handler.setter("getByte", 300);
        handler.setter("getShort", 70000);
        handler.setter("getChar", "xy");
        Sample sample = (Sample) handler.createProxyInstance();
        assertEquals(44, sample.getByte());
        assertEquals(4464, sample.getShort());
        assertEquals('x', sample.getChar());
        // Getters with no value give the type's zero: false, 0L, 0.0 and '\0'.
        assertFalse(sample.getFlag());
        assertEquals(0L, sample.getTotal());
        assertEquals(0, sample.getAttributeShare("k"), 0);
        assertEquals('\0', sample.getAttributeInitial("k"));

        // The two-argument getter returns its fallback only for an unset key; the one-argument
        // getter gives 0 instead.
        sample.setAttributeSize("width", 3);
        assertEquals(3, sample.getAttributeSize("width", 9));
        assertEquals(9, sample.getAttributeSize("height", 9));
        assertEquals(0, sample.getAttributeSize("height"));

        // A nested object read back through its getter is live, so setCount on it shows. An object
        // inside a list is not live, so its change is lost and getCount stays 0.
        sample.setInner(sample());
        sample.getInner().setCount(5);
        assertEquals(5, sample.getInner().getCount());
        sample.setList(Arrays.asList(sample()));
        sample.getList().get(0).setCount(5);
        assertEquals(0, sample.getList().get(0).getCount());
    }

    @Test
    public void invokeErrorNamesTheInnermostCause() throws Exception {
        // The built exception takes the class and message of the innermost cause, here
        // IllegalArgumentException 'inner', plus the JSON's 'method' value and the given class
        // name.
        RuntimeException error = ReflectionUtils.createExceptionForInvokeError(
                new RuntimeException("outer", new IllegalArgumentException("inner")),
                new JSONObject().put("method", "onLocationChange"), "Listener");
        assertEquals(IllegalArgumentException.class, error.getClass());
        assertEquals("when calling 'onLocationChange' on class 'Listener', message 'inner'",
                error.getMessage());

        // getStackTraceString starts with the cause's class and message, and is empty when there
        // is no cause.
        assertTrue(new NavAppErrorImpl("failed", new IllegalStateException("why"))
                .getStackTraceString().startsWith("java.lang.IllegalStateException: why"));
        assertEquals("", new NavAppErrorImpl("failed").getStackTraceString());
    }

    @Test
    public void degreesAndMicroDegreesConvertTruncatingTowardZero() {
        // Degrees are multiplied by 1,000,000 and truncated toward zero: 52.3700009 gives
        // 52370000.9, kept as 52370000, and -0.0000019 gives -1.9, kept as -1 rather than floored
        // to -2.
        assertEquals(52370000, NavAppClientUtils.microDegreeFromDegree(52.3700009));
        assertEquals(-1, NavAppClientUtils.microDegreeFromDegree(-0.0000019));
        assertEquals(52.37, NavAppClientUtils.degreeFromMicroDegree(52370000), 0);
    }
}
