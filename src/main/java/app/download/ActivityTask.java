/*
 * Runnable whose kind selects one of four actions on its target. Kind 0 clears focusPending and,
 * when the activity is resumed and its root layout has window focus, marks it ready and refreshes
 * location. Kind 1 may request location permissions, at most once. Kind 2 reveals the loading
 * view's message, and any other kind stops a LocationMonitor. The target must be the type that the
 * chosen kind casts to, or run throws ClassCastException.
 */
package app.download;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;

import nl.lanrodor.simulator.MainActivity;

public record ActivityTask(Object target, int kind) implements Runnable {
    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                var activity = (MainActivity) target;
                activity.focusPending = false;
                // focusPending is cleared before this early return, so a failed check still leaves
                // the flag free for another pass to schedule it again.
                if (!activity.resumed || !activity.rootLayout.hasWindowFocus()) {
                    return;
                }
                activity.ready = true;
                activity.refreshLocation();
            }
            case 1 -> {
                var activity = (MainActivity) target;
                // Skips when the activity is active, a request was already made, or it is not both
                // resumed and focused; askedLocation limits the prompt to one attempt.
                if (activity.active || activity.askedLocation
                        || !activity.resumed || !activity.rootLayout.hasWindowFocus()) {
                    return;
                }
                var locationManager = activity.getSystemService(LocationManager.class);
                // Before Android 13 the location setting is not checked and counts as on.
                var locationEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || (locationManager != null && locationManager.isLocationEnabled());
                var hasFineLocation = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                var hasCoarseLocation = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                // On Android 10 and later the request is made whenever fine location is missing;
                // below that, already holding coarse access is enough to skip it. The 41 is the
                // request code passed back with the permission result.
                if (locationEnabled && !hasFineLocation && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !hasCoarseLocation)) {
                    activity.askedLocation = true;
                    activity.requestPermissions(new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 41);
                }
            }
            case 2 -> {
                var loadingView = ((MainActivity) target).loadingView;
                View messageView = loadingView.messageView;
                // The visibility check makes repeat runs a no-op, so animations are refreshed only
                // when the message first appears.
                if (messageView.getVisibility() != View.VISIBLE) {
                    messageView.setVisibility(View.VISIBLE);
                    loadingView.refreshAnimations();
                }
            }
            default -> {
                var locationMonitor = (LocationMonitor) target;
                locationMonitor.stop();
            }
        }
    }
}
