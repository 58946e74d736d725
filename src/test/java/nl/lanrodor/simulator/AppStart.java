/*
 * Test helpers shared by the suites. start runs the activity through its lifecycle, idle advances
 * Robolectric's main-looper clock, and wifi feeds network events to whatever callbacks the monitor
 * registered. startAtClub chains them: grant the permission, start, wait two seconds, then report
 * the club's SSID.
 */
package nl.lanrodor.simulator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Looper;

import app.download.ActivityHolder;
import app.download.LocationMonitor;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Starts MainActivity as Android does (create, start, resume, visible), then gives its window
 * focus and draws one frame, which Robolectric does not do by itself. Behind the gate, the
 * monitor is created as onCreate would for a release build.
 */
public final class AppStart {
    public static ActivityController<MainActivity> start(boolean behindGate) {
        return start(behindGate, null);
    }

    /** Starts it with the state that a recreated activity gets. */
    public static ActivityController<MainActivity> start(boolean behindGate, Bundle state) {
        // create(state) runs onCreate alone, so the monitor can be set before the remaining
        // lifecycle steps run.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create(state);
        MainActivity activity = controller.get();
        if (behindGate) {
            activity.locationMonitor = new LocationMonitor(activity, new ActivityHolder(activity));
        }
        // Window focus is delivered last, after the activity is visible.
        controller.start().postCreate(state).resume().visible().windowFocusChanged(true);
        // Runs the work posted during start-up before the frame is drawn.
        idle(0);
        draw(activity);
        return controller;
    }

    public static void grantFineLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts it behind the gate with fine location granted, and joins the club's Wi-Fi. */
    public static ActivityController<MainActivity> startAtClub() {
        grantFineLocation();
        ActivityController<MainActivity> controller = start(true);
        idle(2_000);
        wifi(controller.get(), LocationMonitor.CLUB_SSID);
        return controller;
    }

    public static void draw(MainActivity activity) {
        // Draws one frame into an off-screen 320 × 470 bitmap.
        activity.rootLayout.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due; 0 runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Reports a Wi-Fi network with this SSID (null: lost) to the registered network callbacks. */
    public static void wifi(MainActivity activity, String ssid) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Every registered callback gets the event; with none registered, nothing is reported.
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(manager).getNetworkCallbacks()) {
            if (ssid == null) {
                // Network 7 is used every time, so a loss matches the network reported available
                // earlier.
                callback.onLost(ShadowNetwork.newInstance(7));
                continue;
            }
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // The SSID goes in as raw UTF-8 bytes, and WifiInfo reports it in the quoted form that
            // isAllowedSsid expects.
            shadowOf(capabilities).setTransportInfo(new WifiInfo.Builder()
                    .setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build());
            // onAvailable comes before onCapabilitiesChanged, as on a real connection.
            callback.onAvailable(ShadowNetwork.newInstance(7));
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), capabilities);
        }
        // Idling afterwards lets the monitor's resulting work run before the caller asserts.
        idle(0);
    }
}
