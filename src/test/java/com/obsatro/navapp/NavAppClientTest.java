/*
 * Exercises the client against an ApiService bound through Robolectric's shadow application.
 * connect replaces that binding, clears mErrors and builds a fresh client, so a test that connects
 * more than once judges each client on its own errors. Replies come on the main looper, which
 * idleUntil pumps from the test thread. assertClosedWithError then checks that the error callback
 * ran exactly once and that the client unbound.
 */
package com.obsatro.navapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.obsatro.navapp.LocationManager.LocationListener;
import com.obsatro.navapp.internals.ApiType;
import com.obsatro.navapp.internals.DataObjectInvocationHandler;
import com.obsatro.navapp.internals.NavAppClientImpl;
import com.obsatro.navapp.internals.NavAppClientUtils;
import com.obsatro.navapp.internals.NavAppErrorImpl;
import com.obsatro.navpad.navapp.ApiService;
import com.obsatro.navui.api.IApiService;
import com.obsatro.navui.api.IApiSession;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The library's jobs, each through NavAppClientImpl bound to the stubs/ NavApp stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NavAppClientTest {

    /**
     * The registered intent must match the one the client binds with, action and package alike, or
     * binding finds no service.
     */
    private static final String ACTION = "com.obsatro.navui.api.START_API_SERVICE";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowApplication mDevice = shadowOf(mApp);
    /**
     * Filled by the error callback of each client that connect builds.
     */
    private final List<NavAppError> mErrors = new ArrayList<>();

    /** A call that the stand-in does not serve. */
    public interface Unserved {
        /**
         * ApiService has no handler for this call, so sending it draws UNSUPPORTED_API.
         */
        @ApiType(ApiType.Type.ONESHOT)
        void reroute(LocationListener listener);
    }

    private NavAppClient connect(int navAppApiLevel) {
        // The position is in microdegrees: 52370000 and 4890000 read back as latitude 52.37 and
        // longitude 4.89.
        return connect(new ApiService(navAppApiLevel, 52370000, 4890000));
    }

    private NavAppClient connect(IBinder navApp) {
        mErrors.clear();
        mDevice.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage("com.obsatro.navpad.navapp"),
                new ComponentName("com.obsatro.navpad.navapp", "ApiService"), navApp);
        mDevice.setUnbindServiceCallsOnServiceDisconnected(false);
        // The constructor binds at once; when binding fails it throws NavAppErrorImpl instead of
        // calling back.
        return new NavAppClientImpl(mApp, mErrors::add);
    }

    /** Runs the main looper, where replies arrive, until done or the time is up. */
    private static void idleUntil(long millis, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        // A do-while pumps at least once, so idleUntil(300, () -> false) simply idles about 300
        // ms. Running out of time fails nothing; the caller's asserts decide.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    private void assertClosedWithError(String message) throws InterruptedException {
        idleUntil(10000, () -> !mErrors.isEmpty());
        assertEquals(1, mErrors.size());
        assertTrue(mErrors.get(0).getErrorMessage(),
                mErrors.get(0).getErrorMessage().contains(message));
        // A client closed by an error has unbound its connection.
        assertTrue(mDevice.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void connectAnswersOrTellsWhyNot() throws Exception {
        List<Routeable> heard = new ArrayList<>();
        NavAppClient client = connect(Build.Version.API_LEVEL);
        client.getLocationManager().getCurrentLocation(heard::add);
        idleUntil(10000, () -> heard.size() == 1);
        assertEquals(52.37, heard.get(0).getLatitude(), 0);
        client.close();

        // A NavApp one level older than the library refuses the session.
        connect(Build.Version.API_LEVEL - 1);
        assertClosedWithError("Client library newer than NavApp.");

        // getSession2, asked with the client's level, throws RemoteException, which the client
        // turns into a session error.
        connect(new IApiService.Stub() {
            @Override
            public IApiSession getSession() {
                return null;
            }

            @Override
            public IApiSession getSession2(int clientApiLevel) throws RemoteException {
                throw new RemoteException("NavApp died");
            }
        });
        assertClosedWithError("Failed to create session with NavApp");

        // Once bindService cannot succeed, the constructor itself throws.
        mDevice.declareActionUnbindable(ACTION);
        assertThrows(NavAppErrorImpl.class, () -> new NavAppClientImpl(mApp, mErrors::add));
    }

    @Test
    public void locationListenersHearOnceUntilUnregisteredAndMustExist() throws Exception {
        NavAppClient client = connect(Build.Version.API_LEVEL);
        LocationManager locations = client.getLocationManager();
        List<Routeable> registered = new ArrayList<>();
        List<Routeable> oneShot = new ArrayList<>();
        List<Routeable> planned = new ArrayList<>();
        LocationListener listener = registered::add;
        locations.registerLocationListener(listener);
        locations.getCurrentLocation(oneShot::add);
        // The registered listener is answered at once with the current position.
        idleUntil(10000, () -> registered.size() == 1);
        locations.unregisterLocationListener(listener);
        client.getTripManager().planTrip(client.makeRouteable(1.5, 2.5), planned::add);
        // planTrip moves NavApp, so waiting for its reply gives any move notice to the
        // unregistered listener time to arrive; registered must still hold one.
        idleUntil(10000, () -> planned.size() == 1);
        assertEquals(1, registered.size());
        assertEquals(4.89, oneShot.get(0).getLongitude(), 0);
        assertEquals(1, oneShot.size());

        // A null listener, or unregistering one that was never registered, is rejected at the call
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> locations.getCurrentLocation(null));
        assertThrows(IllegalArgumentException.class,
                () -> locations.unregisterLocationListener(location -> { }));
    }

    @Test
    public void plannedTripMovesNavAppForRegisteredListeners() throws Exception {
        NavAppClient client = connect(Build.Version.API_LEVEL);
        List<Routeable> moves = new ArrayList<>();
        List<Routeable> planned = new ArrayList<>();
        client.getLocationManager().registerLocationListener(moves::add);
        client.getTripManager().planTrip(client.makeRouteable(48.5, -2.25), planned::add);
        // Two moves arrive: the answer to registering (52.37) and the planned destination (48.5,
        // -2.25) once NavApp moves there.
        idleUntil(10000, () -> moves.size() == 2);
        assertEquals(-2.25, planned.get(0).getLongitude(), 0);
        assertEquals(52.37, moves.get(0).getLatitude(), 0);
        assertEquals(48.5, moves.get(1).getLatitude(), 0);
        assertEquals(-2.25, moves.get(1).getLongitude(), 0);
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void navAppFailuresReachTheErrorCallbackAndClose() throws Throwable {
        NavAppClient client = connect(Build.Version.API_LEVEL);
        // Calls the invocation handler behind getUtils directly with Unserved's method, sending
        // NavApp a request it cannot serve.
        Proxy.getInvocationHandler(client.getUtils()).invoke(null,
                Unserved.class.getMethod("reroute", LocationListener.class),
                new Object[] { (LocationListener) location -> { } });
        assertClosedWithError("UNSUPPORTED_API");

        client = connect(Build.Version.API_LEVEL);
        // A null destination makes NavApp throw; the message names NullPointerException and the
        // stack text begins with its class name.
        client.getTripManager().planTrip(null, destination -> { });
        assertClosedWithError("NullPointerException");
        assertTrue(mErrors.get(0).getStackTraceString()
                .startsWith(NullPointerException.class.getName()));

        connect(Build.Version.API_LEVEL);
        // Waits for the bind to land, then has the connection report a disconnect.
        idleUntil(10000, () -> mDevice.getBoundServiceConnections().size() == 1);
        mDevice.getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertClosedWithError("Disconnected from NavApp");
    }

    @Test
    public void dataObjectsHoldTheirValuesAndCompareByUidElseContent() {
        NavAppClient client = connect(Build.Version.API_LEVEL);
        Routeable routeable = client.makeRouteable(52.5, -4.25);
        assertEquals(-4.25, routeable.getLongitude(), 0);
        // Routeables with the same coordinates are equal though made separately, and unequal to a
        // String of the same text.
        assertEquals(routeable, client.makeRouteable(52.5, -4.25));
        assertNotEquals(routeable, client.makeRouteable(52.5, 4.25));
        assertNotEquals(routeable, "52.5, -4.25");
        // -4890000 microdegrees gives longitude -4.89.
        Routeable fromMicroDegrees = NavAppClientUtils.makeRouteableFromMicroDegrees(52370000,
                -4890000, Build.Version.API_LEVEL);
        assertEquals(-4.89, fromMicroDegrees.getLongitude(), 0);

        VehicleProfile profile = client.makeVehicleProfile();
        assertEquals(profile, profile);
        // Two fresh profiles are unequal. A copy rebuilt from profile.toString() equals the
        // original and shares its hash, so the set keeps one.
        assertNotEquals(profile, client.makeVehicleProfile());
        Object copy = new DataObjectInvocationHandler(VehicleProfile.class, profile.toString())
                .createProxyInstance();
        assertEquals(1, new HashSet<>(Arrays.asList(profile, copy)).size());
        int[] uids = { uid(profile), uid(client.makeTrack()), uid(client.makeNetworkType()) };
        // The first uid is nonzero, and neighbouring objects of different types get different
        // uids.
        assertTrue(uids[0] != 0 && uids[0] != uids[1] && uids[1] != uids[2]);
    }

    private static int uid(Object dataObject) {
        // The uid lives on the DataObjectInvocationHandler behind each data object proxy.
        return ((DataObjectInvocationHandler) Proxy.getInvocationHandler(dataObject)).getUid();
    }

    @Test
    public void closeEndsTheSessionAndLaterCallsDoNothing() throws Exception {
        NavAppClient client = connect(Build.Version.API_LEVEL);
        List<Routeable> heard = new ArrayList<>();
        client.getLocationManager().registerLocationListener(heard::add);
        idleUntil(10000, () -> heard.size() == 1);
        client.close();
        // close unbinds at once, without waiting on the looper.
        assertTrue(mDevice.getBoundServiceConnections().isEmpty());

        client.getLocationManager().getCurrentLocation(heard::add);
        client.getTripManager().planTrip(client.makeRouteable(1.5, 2.5),
                destination -> heard.add(destination));
        // Idles 300 ms: after close, neither call answers or raises an error.
        idleUntil(300, () -> false);
        assertEquals(1, heard.size());
        assertTrue(mErrors.isEmpty());
    }
}
