/*
 * Runs a NavApp client end to end under Robolectric. The code registers NavApp's service action
 * against an in-process ApiService, then follows the position, asks for it once and plans two
 * trips. Every reply and every error goes through print, which counts it. idleUntilReplies pumps
 * the main looper until that count reaches a target, so each target must equal the total number of
 * replies expected so far.
 */
package com.obsatro.navapp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obsatro.navapp.Build;
import com.obsatro.navapp.LocationManager.LocationListener;
import com.obsatro.navapp.NavAppClient;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.internals.NavAppClientImpl;
import com.obsatro.navpad.navapp.ApiService;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * An app that follows NavApp's position and plans trips; Robolectric is the device and the
 * stubs/ ApiService stands in for NavApp.
 */
@RunWith(RobolectricTestRunner.class)
public class NavAppClientExample {

    /**
     * Counts every printed reply or error; idleUntilReplies compares its targets against this
     * running total.
     */
    private final AtomicInteger mReplies = new AtomicInteger();

    @Test
    public void run() throws InterruptedException {
        // The host's part: NavApp is installed and answers the library's intent.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.obsatro.navui.api.START_API_SERVICE")
                .setPackage("com.obsatro.navpad.navapp");
        ShadowApplication device = shadowOf(app);
        // The binder reports the library's own API level, so NavApp grants the session. The
        // position is in microdegrees and reads back as 52.37, 4.89.
        device.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.obsatro.navpad.navapp", "ApiService"),
                new ApiService(Build.Version.API_LEVEL, 52370000, 4890000));
        // Stops unbindService from calling onServiceDisconnected, which the client would report as
        // a "Disconnected from NavApp" error.
        device.setUnbindServiceCallsOnServiceDisconnected(false);

        // The app's part.
        NavAppClient client = new NavAppClientImpl(app,
                error -> print("error: " + error.getErrorMessage()));
        LocationListener follower = location -> print("position now " + text(location));
        client.getLocationManager().registerLocationListener(follower);
        client.getLocationManager().getCurrentLocation(
                location -> print("current location " + text(location)));
        client.getTripManager().planTrip(client.makeRouteable(52.5, 4.25),
                destination -> print("trip planned to " + text(destination)));
        // Four replies: the follower's first position, the current location, the planned trip, and
        // the follower hearing NavApp move to the planned destination.
        idleUntilReplies(4);

        client.getLocationManager().unregisterLocationListener(follower);
        client.getTripManager().planTrip(client.makeRouteable(51.5, 0.125),
                destination -> print("trip planned to " + text(destination)));
        // One more reply, for the second plan; the follower is unregistered by now, so NavApp's
        // move is not heard.
        idleUntilReplies(5);
        client.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(String line) {
        mReplies.incrementAndGet();
        System.out.println(line);
    }

    private static String text(Routeable routeable) {
        return routeable.getLatitude() + ", " + routeable.getLongitude();
    }

    /**
     * Replies come on the main looper, which the test thread runs here.
     */
    private void idleUntilReplies(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Stops at the deadline without failing, even if fewer replies came.
        while (mReplies.get() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
