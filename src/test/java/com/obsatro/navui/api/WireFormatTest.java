/*
 * Tests the binder layer and the wire format, using in-process AIDL stubs reached through their
 * generated proxies, so each call and message is marshalled through a Parcel. The service, session
 * and callback stubs append what they receive to the shared mReceived list in call order, and the
 * first test checks that sequence. The other tests drive BinaryProtocol and ApiException directly
 * against a Parcel.
 */
package com.obsatro.navui.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

    /**
     * Filled in the order calls arrive; the first test reads entries by position.
     */
    private final List<Object> mReceived = new ArrayList<>();

    private final IApiServiceCallback.Stub mCallback = new IApiServiceCallback.Stub() {
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // With null here, Stub.asInterface returns the generated Proxy instead of this object,
            // so every call goes through transact and a Parcel; the same holds for the other two
            // stubs.
            return null;
        }

        @Override
        public void reply(ApiMessage message) {
            mReceived.add(message.getObject());
        }

        @Override
        public void onException(int callbackId, ApiException exception) {
            mReceived.add(exception.getException());
        }

        @Override
        public void onError(int callbackId, int errorCode) {
            // Packs id and code as 'id:code' so one list entry shows both.
            mReceived.add(callbackId + ":" + errorCode);
        }

        @Override
        public void internalReply(int callbackId, ApiMessage message) {
            mReceived.add(callbackId + ":" + message.getObject());
        }
    };

    private final IApiSession.Stub mSession = new IApiSession.Stub() {
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        public void addCallback(IApiServiceCallback callback) throws RemoteException {
            // Calling back at once puts '1:2' in mReceived ahead of any request.
            callback.onError(1, 2);
        }

        @Override
        public void request(ApiMessage request) {
            mReceived.add(request.getObject().opt("number"));
        }

        @Override
        public void close() {
            mReceived.add("closed");
        }
    };

    private final IApiService.Stub mService = new IApiService.Stub() {
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        public IApiSession getSession() {
            return mSession;
        }

        @Override
        public IApiSession getSession2(int clientApiLevel) {
            // Clients asking for a level above 8 get no session; the test probes both 9 and 8.
            return clientApiLevel > 8 ? null : mSession;
        }
    };

    @Test
    public void binderCallsAndMessagesCrossAParcel() throws Exception {
        IApiService service = IApiService.Stub.asInterface(mService);
        assertNull(service.getSession2(9));
        IApiSession session = service.getSession2(8);
        IApiServiceCallback callback = IApiServiceCallback.Stub.asInterface(mCallback);
        session.addCallback(callback);
        JSONObject json = new JSONObject().put("number", 2.0);
        // The same JSON sent with 4 and with 5 as the second ApiMessage argument reads back as 2
        // and as 2.0, so that argument changes how the number is encoded.
        session.request(new ApiMessage(json, 4));
        session.request(new ApiMessage(json, 5));
        // getSession returns the same mSession, so close records 'closed' in the same list.
        service.getSession().close();

        callback.reply(new ApiMessage(json, 8));
        callback.internalReply(3, new ApiMessage(json, 8));
        IllegalStateException failure = new IllegalStateException("broken");
        callback.onException(4, new ApiException(failure));
        // Expected order: the error sent during addCallback, the two request numbers, then the
        // close marker.
        assertEquals(Arrays.asList("1:2", 2, 2.0, "closed"), mReceived.subList(0, 4));
        assertEquals(json.toString(), mReceived.get(4).toString());
        assertEquals("3:" + json, mReceived.get(5));
        Exception rebuilt = (Exception) mReceived.get(6);
        assertEquals(IllegalStateException.class, rebuilt.getClass());
        assertEquals("broken", rebuilt.getMessage());
        // The whole stack trace survives the Parcel, not just the top frame.
        assertEquals(failure.getStackTrace().length, rebuilt.getStackTrace().length);
        assertEquals(failure.getStackTrace()[0].toString(), rebuilt.getStackTrace()[0].toString());
    }

    @Test
    public void binaryProtocolKeepsEveryValueTypeAndRefusesOthers() throws JSONException {
        // One key per value kind; the enum under 'e' is carried by name, so it reads back as the
        // string SECONDS.
        JSONObject json = new JSONObject().put("i", 1).put("l", 2L)
                .put("s", Short.valueOf((short) 3)).put("f", Float.valueOf(4.5f)).put("d", 6.0).put("b", true).put("t", "text")
                .put("n", JSONObject.NULL).put("e", TimeUnit.SECONDS)
                .put("o", new JSONObject().put("k", 7)).put("a", new JSONArray().put(8).put("y"));
        Parcel parcel = Parcel.obtain();
        BinaryProtocol.writeJSON(parcel, json);
        parcel.setDataPosition(0);
        JSONObject back = BinaryProtocol.readJSON(parcel);

        List<Object> values = new ArrayList<>();
        for (String key : Arrays.asList("i", "l", "s", "f", "d", "b", "t", "n", "e")) {
            values.add(back.get(key));
        }
        // List equality compares boxed classes, so Integer, Long, Short, Float and Double each
        // must come back as the same boxed type that was put.
        assertEquals(Arrays.asList(1, 2L, (short) 3, 4.5f, 6.0, true, "text", JSONObject.NULL,
                "SECONDS"), values);
        assertEquals(7, back.getJSONObject("o").get("k"));
        assertEquals("[8,\"y\"]", back.getJSONArray("a").toString());

        // Character is not among the kinds the protocol writes, so writeJSON rejects it with
        // IllegalArgumentException.
        JSONObject unsupported = new JSONObject().put("c", Character.valueOf('c'));
        assertThrows(IllegalArgumentException.class,
                () -> BinaryProtocol.writeJSON(Parcel.obtain(), unsupported));
    }

    @Test
    public void exceptionThatCannotBeRebuiltComesAsRuntimeException() {
        // The Parcel holds two exceptions back to back: one written by ApiException for a checked
        // IOException, then one written field by field in the order createFromParcel reads them,
        // so both can be read in turn.
        Parcel parcel = Parcel.obtain();
        new ApiException(new IOException("checked")).writeToParcel(parcel, 0);
        // This class name cannot be loaded, so the reader cannot rebuild that class.
        parcel.writeString("com.obsatro.Missing");
        parcel.writeString("unknown");
        parcel.writeInt(0);
        parcel.setDataPosition(0);

        // Both the checked exception and the unloadable class come back as RuntimeException
        // carrying only the original message.
        for (String message : Arrays.asList("checked", "unknown")) {
            Exception exception = ApiException.CREATOR.createFromParcel(parcel).getException();
            assertEquals(RuntimeException.class, exception.getClass());
            assertEquals(message, exception.getMessage());
        }
    }
}
