/*
 * Drives LocationMonitor through the real activity under Robolectric. Wi-Fi is fed through the
 * shadow network callbacks and GPS fixes through the shadow location manager, and each test reads
 * the outcome from the activity's active flag, its views and the registered listeners. The tests
 * cover opening on the club's Wi-Fi, granting by distance, the single permission request, and
 * teardown on pause, destroy and the ten-minute delay.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import nl.lanrodor.simulator.AppStart;
import nl.lanrodor.simulator.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 3: access at the club, behind the release-signature gate. */
@RunWith(RobolectricTestRunner.class)
public class LocationMonitorTest {
    /**
     * The shadow of the activity's LocationManager is used to inject fixes and to count the
     * registered listeners.
     */
    private static ShadowLocationManager locations(MainActivity activity) {
        return shadowOf(activity.getSystemService(LocationManager.class));
    }

    /** Delivers a fix, then lets the monitor's 10 s minimum time between updates pass. */
    private static void fix(MainActivity activity, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        // Because fix idles 10 s after each delivery, every later fix carries a larger elapsed
        // realtime, so accept always replaces the fix it holds.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations(activity).simulateLocation(location);
        AppStart.idle(10_000);
    }

    @Test
    public void clubWifiOpensTheSimulatorAndLosingItLocksOut() {
        // startAtClub grants fine location and reports the club's SSID, so access here comes from
        // Wi-Fi alone.
        MainActivity activity = AppStart.startAtClub().get();
        assertTrue(activity.active);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.loadingView.getVisibility());

        // A null SSID reports the network as lost, which ends the Wi-Fi grant.
        AppStart.wifi(activity, null);
        assertFalse(activity.active);
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        AppStart.idle(5_000);
        assertEquals(View.VISIBLE, activity.loadingView.messageView.getVisibility());
    }

    @Test
    public void otherWifiAndFixesAwayFromTheClubKeepItClosed() {
        AppStart.grantFineLocation();
        MainActivity activity = AppStart.start(true).get();
        AppStart.idle(2_000);
        // A network with a different SSID leaves access closed until a fix decides it.
        AppStart.wifi(activity, "Gastnetwerk");
        assertFalse(activity.active);

        // About 111 m north of the club, which is inside CLUB_RADIUS.
        fix(activity, LocationMonitor.CLUB_LATITUDE + 0.001, LocationMonitor.CLUB_LONGITUDE);
        assertTrue(activity.active);
        // About 1.1 km north, which is outside the radius, and this newer fix replaces the nearer
        // one.
        fix(activity, LocationMonitor.CLUB_LATITUDE + 0.01, LocationMonitor.CLUB_LONGITUDE);
        assertFalse(activity.active);
        fix(activity, LocationMonitor.CLUB_LATITUDE, LocationMonitor.CLUB_LONGITUDE);
        assertTrue(activity.active);
        // Disabling the provider must drop the held fix and with it the location grant, since the
        // Wi-Fi in this test is not the club's.
        locations(activity).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppStart.idle(0);
        assertNull(activity.locationMonitor.lastLocation);
        assertFalse(activity.active);
    }

    @Test
    public void asksForLocationOnceAcrossRecreationAndRefreshesOnTheAnswer() {
        ActivityController<MainActivity> controller = AppStart.start(true);
        MainActivity activity = controller.get();
        AppStart.idle(3_000);
        // With no location permission, the activity asks using request code 41 and no provider is
        // requested.
        assertEquals(41, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.locationMonitor.currentRequest);

        Bundle state = new Bundle();
        // The saved bundle is all that carries over, yet the recreated activity asks nothing even
        // though the permission is still missing.
        controller.saveInstanceState(state).pause().stop().destroy();
        MainActivity recreated = AppStart.start(true, state).get();
        AppStart.idle(3_000);
        assertNull(shadowOf(recreated).getLastRequestedPermission());

        AppStart.grantFineLocation();
        // Granting and then delivering the answer to request 41 is enough for the monitor to pick
        // GPS and register one listener.
        recreated.onRequestPermissionsResult(41,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationManager.GPS_PROVIDER, recreated.locationMonitor.currentRequest);
        assertEquals(1, locations(recreated).getLocationUpdateListeners().size());
    }

    @Test
    public void pauseDestroyAndTenMinutesAwayStopAllUpdates() {
        AppStart.grantFineLocation();
        ActivityController<MainActivity> controller = AppStart.start(true);
        MainActivity activity = controller.get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        AppStart.idle(2_000);
        // Two seconds after start, exactly one network callback and one location listener are
        // registered.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        assertEquals(1, locations(activity).getLocationUpdateListeners().size());

        // Pausing alone removes both registrations.
        controller.pause();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertTrue(locations(activity).getLocationUpdateListeners().isEmpty());

        controller.resume();
        // Resuming registers them again once the main looper runs.
        AppStart.idle(0);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // Ten minutes without access end the session and remove both registrations.
        AppStart.idle(LocationMonitor.STOP_DELAY);
        assertFalse(activity.locationMonitor.requesting);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertTrue(locations(activity).getLocationUpdateListeners().isEmpty());

        // Regaining window focus starts a new session and registers the network callback again.
        activity.onWindowFocusChanged(true);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // Destroying after that restart leaves nothing registered.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertTrue(locations(activity).getLocationUpdateListeners().isEmpty());
    }
}
