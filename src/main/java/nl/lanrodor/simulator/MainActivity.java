/*
 * Shows a loading screen and, once allowed, a SimulatorView WebView beneath it in one FrameLayout.
 * onCreate builds the layout and creates a LocationMonitor only when the package name and signing
 * certificate match. onResume and window focus changes drive refreshLocation, and setWebActive
 * swaps between the loading screen and the WebView. Pause and destroy stop location and network
 * updates and cancel posted tasks. The WebView's monitor and its slot field coordinate with
 * UploadBridge, so an open document request survives a switch back to the loading screen and
 * onActivityResult routes its result.
 */
package nl.lanrodor.simulator;

import app.download.ActivityHolder;
import app.download.ActivityTask;
import app.download.ClearPendingCancelListener;
import app.download.ClearPendingClickListener;
import app.download.DialogDismissListener;
import app.download.DownloadClickListener;
import app.download.FocusAwareFrameLayout;
import app.download.InsetsListener;
import app.download.LocationMonitor;
import app.download.LocationUpdateListener;
import app.download.LogoView;
import app.download.RecentsGuard;
import app.download.SimulatorView;
import app.download.UpdateChecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

// Hoofdvenster: eerst het laadscherm, daarna de simulator-webweergave.
public final class MainActivity extends Activity {
    public static final int INITIAL_STATE = 0;
    /**
     * The three tasks are posted on rootLayout and removed again by the lifecycle methods;
     * removing before posting keeps each one pending at most once.
     */
    public final ActivityTask focusTask = new ActivityTask(this, 0);
    public final ActivityTask locationTask = new ActivityTask(this, 1);
    public final ActivityTask loadingTask = new ActivityTask(this, 2);
    public FocusAwareFrameLayout rootLayout;
    public LogoView loadingView;
    public LocationMonitor locationMonitor;
    public SimulatorView webView;
    public AlertDialog updateDialog;
    public String latestVersion;
    /**
     * This elapsedRealtime deadline starts at 0, so the first resume checks at once.
     */
    public long nextUpdateCheck;
    public boolean askedLocation;
    public boolean resumed;
    public boolean active;
    public boolean focusPending;
    /**
     * onResume, setWebActive, onRequestPermissionsResult and onWindowFocusChanged read this flag
     * to choose between refreshing location and only redrawing.
     */
    public boolean ready;
    public boolean loadingScheduled;
    
    @Override
    public void onCreate(Bundle state) {
    
        super.onCreate(state);
        
        // Restores the flag written in onSaveInstanceState, so it survives recreation.
        if (state != null) {
            askedLocation = state.getBoolean("askedLocation");
        }
        
        if (Build.VERSION.SDK_INT >= 33) {
            RecentsGuard.disableRecents(this);
        }
        
        rootLayout = new FocusAwareFrameLayout(this, this);
        rootLayout.setBackgroundColor(Color.WHITE);
        
        if (Build.VERSION.SDK_INT >= 35) {
            rootLayout.setOnApplyWindowInsetsListener(new InsetsListener());
        }
        
        loadingView = new LogoView(this);
        // The loading view fills the root; the WebView is later inserted beneath it at index 0.
        rootLayout.addView(loadingView,
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        
        // Alleen een met het eigen certificaat ondertekende build krijgt de locatiebewaking.
        boolean ready = false;
        final String releaseHash =
            "2ca200319fdd80ec4cef2ae387fd874d9f84a4898af" +
            "05e78458fcc36218c01ef";
        try {
            if ("nl.lanrodor.simulator".equals(getPackageName())) {
                // Turns the 64 hex characters into 32 bytes, two characters per byte, because
                // CERT_INPUT_SHA256 expects the raw digest bytes.
                byte[] hash = new byte[32];
                for (int index = 0; index < hash.length; index++) {
                    hash[index] = (byte) Integer.parseInt(
                        releaseHash.substring(index * 2, index * 2 + 2), 16);
                }
                // A RuntimeException leaves the local flag false, so the monitor is not created.
                ready = getPackageManager().hasSigningCertificate(
                    "nl.lanrodor.simulator", hash,
                    PackageManager.CERT_INPUT_SHA256);
            }
        } catch (RuntimeException ignored) {
        }
        
        // Without a LocationMonitor, refreshLocation falls back to the loading screen and onResume
        // skips update checks.
        if (ready) {
            locationMonitor = new LocationMonitor(this,
                new ActivityHolder(this));
        }
        
    }
    
    @Override
    public void onResume() {
    
        super.onResume();
        resumed = true;
        long now = SystemClock.elapsedRealtime();
        // Update checks run at most once every 900000 ms (15 minutes) of elapsedRealtime; resuming
        // 5 minutes after a check starts none.
        if (locationMonitor != null && now >= nextUpdateCheck) {
            nextUpdateCheck = now + 900000;
            // The check runs on its own thread and gets a main-looper Handler and an
            // ActivityHolder to report back on the UI thread.
            new Thread(new UpdateChecker(getApplicationContext(),
                new Handler(Looper.getMainLooper()),
                new ActivityHolder(this)),
                "Simulator-update").start();
        }
        
        if (ready) {
            refreshLocation();
        } else {
            rootLayout.invalidate();
        }
        
    }
    
    /** Schakelt tussen het laadscherm en de simulator-webweergave. */
    public void setWebActive(boolean value) {
    
        // Ignored while paused, so a late callback cannot bring the WebView back.
        if (!resumed || !ready) {
            return;
        }
        
        boolean wasActive = active;
        active = value;
        if (!value) {
            showLoading();
            // The flag keeps repeated deactivations from posting loadingTask more than once; it is
            // cleared when the task is removed.
            if (!loadingScheduled) {
                loadingScheduled = true;
                rootLayout.postDelayed(loadingTask, 5000);
            }
            // Houd de WebView aan zolang er een verzoek voor een download openstaat.
            if (wasActive && webView != null) {
                boolean requestOpen;
                // The slot is read under the view's monitor, the same lock UploadBridge holds
                // while setting it.
                synchronized (webView) {
                    // A slot of BASE_REQUEST_CODE or more means a document request is still open;
                    // its result must reach this WebView, so it is kept.
                    requestOpen = webView.slot >= SimulatorView.BASE_REQUEST_CODE;
                }
                if (!requestOpen) {
                    destroyWebView();
                }
            }
            return;
        }
        
        // Becoming active cancels the pending loading task.
        rootLayout.removeCallbacks(loadingTask);
        loadingScheduled = false;
        View logo = loadingView.messageView;
        // The message view is hidden and the animations refreshed only when it was showing.
        if (logo.getVisibility() == View.VISIBLE) {
            logo.setVisibility(View.GONE);
            loadingView.refreshAnimations();
        }
        
        // The WebView is created lazily and then reused; index 0 puts it under the loading view.
        if (webView == null) {
            webView = new SimulatorView(this);
            rootLayout.addView(webView, 0,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        webView.setVisibility(View.VISIBLE);
        // This resume pairs with the WebView pause in showLoading.
        webView.onResume();
        loadingView.setVisibility(View.GONE);
        showUpdateDialog();
        
    }
    
    public void refreshLocation() {
    
        // Without a monitor the WebView can never become active.
        if (locationMonitor == null) {
            setWebActive(false);
            return;
        }
        // lastResult is cleared only when a new request round starts, not on every refresh.
        if (!locationMonitor.requesting) {
            locationMonitor.requesting = true;
            locationMonitor.lastResult = null;
        }
        locationMonitor.refresh();
        // locationTask is posted again after 1000 ms only while the WebView is inactive and the
        // window has focus.
        rootLayout.removeCallbacks(locationTask);
        if (!active && rootLayout.hasWindowFocus()) {
            rootLayout.postDelayed(locationTask, 1000L);
        }
        
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] results) {
    
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only request code 41, and only while resumed, ready and monitored, restarts the location
        // request.
        if (requestCode == 41 && resumed
                && ready && locationMonitor != null) {
            if (!locationMonitor.requesting) {
                locationMonitor.requesting = true;
                locationMonitor.lastResult = null;
            }
            locationMonitor.refresh();
        }
        
    }
    
    @Override
    public void onDestroy() {
    
        // Stops the monitor the same way onPause does, then destroys the WebView even if a
        // document request is still open.
        resumed = false;
        rootLayout.removeCallbacks(focusTask);
        focusPending = false;
        rootLayout.removeCallbacks(loadingTask);
        if (locationMonitor != null) {
            // Stop de locatie- en netwerkupdates.
            locationMonitor.requesting = false;
            // The fields are nulled before the system calls, so the monitor holds no listener or
            // callback even if a removal throws.
            locationMonitor.handler.removeCallbacks(locationMonitor.scheduledTask);
            LocationUpdateListener listener = locationMonitor.locationListener;
            locationMonitor.locationListener = null;
            locationMonitor.currentRequest = null;
            if (listener != null) {
                try {
                    locationMonitor.locationManager.removeUpdates(listener);
                } catch (RuntimeException ignored) {
                }
            }
            ConnectivityManager.NetworkCallback callback = locationMonitor.networkCallback;
            locationMonitor.networkCallback = null;
            locationMonitor.networkStates.clear();
            if (callback != null) {
                try {
                    // unregisterNetworkCallback throws for a callback that is not registered; that
                    // exception is ignored here.
                    locationMonitor.connectivityManager.unregisterNetworkCallback(callback);
                } catch (RuntimeException ignored) {
                }
            }
            locationMonitor.lastStatus = -1;
            locationMonitor.notifyStatus(false);
        }
        
        if (webView != null) {
            destroyWebView();
        }
        
        super.onDestroy();
        
    }
    
    @Override
    public void onPause() {
    
        // active is cleared directly rather than through setWebActive, so the WebView is only
        // hidden and paused by showLoading, not destroyed.
        resumed = false;
        active = false;
        rootLayout.removeCallbacks(locationTask);
        rootLayout.removeCallbacks(focusTask);
        focusPending = false;
        rootLayout.removeCallbacks(loadingTask);
        // Clearing the flag lets the next setWebActive(false) post loadingTask again.
        loadingScheduled = false;
        View logo = loadingView.messageView;
        if (logo.getVisibility() == View.VISIBLE) {
            logo.setVisibility(View.GONE);
            loadingView.refreshAnimations();
        }
        showLoading();
        if (locationMonitor != null) {
            // Stop de locatie- en netwerkupdates.
            locationMonitor.requesting = false;
            // Location and network updates stop whenever the activity leaves the foreground, not
            // only on destroy.
            locationMonitor.handler.removeCallbacks(locationMonitor.scheduledTask);
            LocationUpdateListener listener = locationMonitor.locationListener;
            locationMonitor.locationListener = null;
            locationMonitor.currentRequest = null;
            if (listener != null) {
                try {
                    locationMonitor.locationManager.removeUpdates(listener);
                } catch (RuntimeException ignored) {
                }
            }
            ConnectivityManager.NetworkCallback callback = locationMonitor.networkCallback;
            locationMonitor.networkCallback = null;
            locationMonitor.networkStates.clear();
            if (callback != null) {
                try {
                    locationMonitor.connectivityManager.unregisterNetworkCallback(callback);
                } catch (RuntimeException ignored) {
                }
            }
            locationMonitor.lastStatus = -1;
            locationMonitor.notifyStatus(false);
        }
        super.onPause();
        
    }
    
    @Override
    public void onWindowFocusChanged(boolean focused) {
    
        super.onWindowFocusChanged(focused);
        // Losing focus cancels only focusTask; location and loading tasks stay posted.
        if (!focused) {
            rootLayout.removeCallbacks(focusTask);
            focusPending = false;
            return;
        }
        if (!resumed) {
            return;
        }
        if (!ready) {
            rootLayout.invalidate();
        } else {
            // Regaining focus restarts the location round and may show an update dialog that is
            // waiting.
            refreshLocation();
            showUpdateDialog();
        }
        
    }
    
    /**
     * Haalt de WebView uit de weergave, breekt een lopende upload af en
     * verwijdert de JavaScript-bruggen voordat de WebView wordt vernietigd.
     */
    public void destroyWebView() {
    
        // The view leaves the layout first, whether or not it was already destroyed.
        rootLayout.removeView(webView);
        SimulatorView view = webView;
        synchronized (view) {
            // A second call only drops the reference, so destroy runs once per view.
            if (view.destroyed) {
                webView = null;
                return;
            }
            // Setting destroyed under the lock makes every bridge call that gets the lock
            // afterwards refuse, and reset discards any half-written upload.
            view.destroyed = true;
            view.downloadBridge.reset();
        }
        // The interfaces are removed after the flag is set, so no bridge call can still act, and
        // before destroy.
        view.removeJavascriptInterface("KottelGeometry");
        view.removeJavascriptInterface("KottelDownload");
        view.stopLoading();
        view.destroy();
        webView = null;
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
    
        super.onActivityResult(requestCode, resultCode, data);
        SimulatorView view = webView;
        if (view != null) {
            // Een openstaand downloadverzoek wordt door de WebView afgehandeld.
            boolean matched;
            synchronized (view) {
                int slot = view.slot;
                // Only a request code equal to the view's pending slot, and in the
                // BASE_REQUEST_CODE range, goes to the WebView. Resetting slot to -1 under the
                // lock lets the bridge accept a new upload.
                matched = slot == requestCode && slot >= SimulatorView.BASE_REQUEST_CODE;
                if (matched) {
                    view.slot = -1;
                }
            }
            // When the code does not match, or the WebView's activity does not handle it, the
            // result is passed on with this activity.
            if (matched && SimulatorView.handleActivityResult(
                    view.activity, requestCode, resultCode, data)) {
                return;
            }
        }
        SimulatorView.handleActivityResult(this, requestCode, resultCode, data);
        
    }
    
    public void showUpdateDialog() {
    
        // At most one dialog exists at a time, and only while the WebView is active and focused
        // and a newer version is known.
        if (!resumed || !active || !rootLayout.hasWindowFocus()
                || updateDialog != null || latestVersion == null) {
            return;
        }
        updateDialog = new AlertDialog.Builder(this)
            .setTitle("Update beschikbaar")
            .setMessage("Versie " + latestVersion +
                " van de Köttelpeer’n Simulator is klaar om te downloaden.")
            .setPositiveButton("Bijwerken",
                new DownloadClickListener(this, latestVersion))
            .setNegativeButton("Later", new ClearPendingClickListener(this))
            .setOnCancelListener(new ClearPendingCancelListener(this))
            .create();
        updateDialog.setOnDismissListener(new DialogDismissListener(this));
        updateDialog.show();
    }
    
    public void showLoading() {
    
        // Dismissing and clearing the dialog lets showUpdateDialog build a fresh one later.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        
        loadingView.setVisibility(View.VISIBLE);
        // The visibility check keeps WebView.onPause from being called twice in a row.
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
            webView.onPause();
        }
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle state) {
    
        super.onSaveInstanceState(state);
        // onCreate reads this back, so the app does not ask again after recreation.
        state.putBoolean("askedLocation", askedLocation);
        
    }
}
