/*
 * Combines Wi-Fi callbacks and location fixes into one access decision and pushes it to the
 * activity. refresh registers the Wi-Fi network callback once per session and keeps location
 * updates matched to the granted permission. It then decides from the per-network states, or else
 * from the last fix's distance to the club, and tells the activity only when the decision changes.
 * The network callback, the location listener and the delayed task are all built with this monitor
 * and reach its public fields through it. refresh does nothing until requesting is set, and stop
 * undoes every registration.
 */
package app.download;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.lanrodor.simulator.MainActivity;

/**
 * Decides access to the simulator: a Wi-Fi network with the club's SSID, or a location fix at the
 * club. Every callback runs on the main looper, so the fields need no lock.
 */
public final class LocationMonitor {
	/** The club's Wi-Fi name, without the double quotes that WifiInfo adds. */
	public static final String CLUB_SSID = "Voorbeeldclub";
	/** The clubhouse in Oldenzaal; a fix within CLUB_RADIUS metres of it counts as at the club. */
	public static final double CLUB_LATITUDE = 52.3133;
	public static final double CLUB_LONGITUDE = 6.9292;
	public static final float CLUB_RADIUS = 250f;
	/** Ten minutes without access stop the updates until the activity asks again. */
	public static final long STOP_DELAY = 600_000;

	/**
	 * holder.activity() is called again on every refresh and notification, so no activity
	 * reference is held here.
	 */
	public final ActivityHolder holder;
	/**
	 * Posts the delayed task and supplies the looper for both location updates and network
	 * callbacks.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Posted for STOP_DELAY when the decision turns to no access, and removed when it turns back
	 * or stop runs.
	 */
	public final ActivityTask scheduledTask = new ActivityTask(this, 3);
	public final LocationManager locationManager;
	public final ConnectivityManager connectivityManager;
	/**
	 * A status for each Wi-Fi network; Wi-Fi grants access while any entry is ALLOWED, and stop
	 * clears the map.
	 */
	public final Map<Network, WifiStatus> networkStates = new HashMap<>();
	/**
	 * refresh returns at once while this is false, and stop sets it back to false.
	 */
	public boolean requesting;
	/** The decision of this request session's last refresh; null before its first. */
	public Boolean lastResult;
	/** The decision last told to the activity: 1 access, 0 none, -1 nothing told. */
	public int lastStatus = -1;
	/**
	 * Kept even when the request throws, so the next change of provider or stop still removes it.
	 */
	public LocationUpdateListener locationListener;
	/** The provider whose updates are registered, or null. */
	public String currentRequest;
	public ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * The best fix so far as chosen by accept; neither a change of provider nor stop clears it
	 * here.
	 */
	public Location lastLocation;

	/**
	 * Only looks up the system services; nothing is registered until refresh runs with requesting
	 * set.
	 */
	public LocationMonitor(MainActivity activity, ActivityHolder holder) {
		this.holder = holder;
		locationManager = activity.getSystemService(LocationManager.class);
		connectivityManager = activity.getSystemService(ConnectivityManager.class);
	}

	/**
	 * Only the quoted form matches, so a bare CLUB_SSID or a null SSID gives false.
	 */
	public static boolean isAllowedSsid(String ssid) {
		return ("\"" + CLUB_SSID + "\"").equals(ssid);
	}

	public void refresh() {
		if (!requesting) {
			return;
		}
		// The null check keeps repeated refreshes from stacking callbacks, and stop nulls the
		// field so the next session registers again.
		if (networkCallback == null) {
			// WifiNetworkCallback's flag for the SSID needs Android 12.
			networkCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					? new WifiNetworkCallback(this)
					: new NetworkAvailabilityCallback(this);
			// Passing the handler delivers the callbacks on the main looper.
			connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
					.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
					networkCallback, handler);
		}

		// Fine location allows GPS, coarse location the network provider.
		MainActivity activity = holder.activity();
		// With neither permission granted the provider is null, and the change check below then
		// removes any running request.
		String provider = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED ? LocationManager.GPS_PROVIDER
				: activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED ? LocationManager.NETWORK_PROVIDER : null;
		// Only a change of provider re-registers: null to GPS registers, and GPS to GPS keeps the
		// running request and its timing.
		if (!Objects.equals(provider, currentRequest)) {
			if (locationListener != null) {
				locationManager.removeUpdates(locationListener);
				locationListener = null;
			}
			currentRequest = provider;
			if (provider != null) {
				locationListener = new LocationUpdateListener(this);
				// A device without this provider refuses it; Wi-Fi still decides then.
				try {
					// Updates come at most every 10 s or every 10 m of movement, on the handler's
					// looper.
					locationManager.requestLocationUpdates(provider, 10_000L, 10f,
							locationListener, handler.getLooper());
					// A cached fix can grant access before the first update arrives; accept
					// ignores a null result.
					accept(locationManager.getLastKnownLocation(provider));
				} catch (RuntimeException ignored) {
				}
			}
		}

		// Wi-Fi decides first, and the fix is measured only when no network is ALLOWED.
		boolean allowed = networkStates.containsValue(WifiStatus.ALLOWED);
		if (!allowed && lastLocation != null) {
			float[] distance = new float[1];
			Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
					CLUB_LATITUDE, CLUB_LONGITUDE, distance);
			// For example, a fix 0.001 degrees of latitude north of the club is about 111 m away
			// and passes, while 0.01 degrees is about 1.1 km and fails.
			allowed = distance[0] <= CLUB_RADIUS;
		}
		// Comparing as a Boolean makes a null lastResult differ from either decision, so the first
		// decision always counts as a change.
		if (!Boolean.valueOf(allowed).equals(lastResult)) {
			lastResult = allowed;
			// Losing access starts the stop delay; gaining it cancels the delay.
			handler.removeCallbacks(scheduledTask);
			if (!allowed) {
				// The old task was removed just above, so each new loss of access starts the full
				// ten minutes again.
				handler.postDelayed(scheduledTask, STOP_DELAY);
			}
		}
		// lastStatus is kept apart from lastResult because stop sets it to -1, which forces the
		// next decision to reach the activity even when it repeats the last one.
		int status = allowed ? 1 : 0;
		if (status != lastStatus) {
			lastStatus = status;
			notifyStatus(allowed);
		}
	}

	/** Keeps a fix that is newer or more accurate than the one held. */
	public void accept(Location location) {
		// Being newer or having a smaller accuracy radius is enough on its own, so an older but
		// sharper fix can replace a newer, coarser one.
		if (location != null && (lastLocation == null
				|| location.getElapsedRealtimeNanos() > lastLocation.getElapsedRealtimeNanos()
				|| location.getAccuracy() < lastLocation.getAccuracy())) {
			lastLocation = location;
		}
	}

	/**
	 * Within this class it is called only when lastStatus changes and from stop.
	 */
	public void notifyStatus(boolean active) {
		holder.activity().setWebActive(active);
	}

	/** Stops the location and network updates and tells the activity that access has ended. */
	public void stop() {
		// Clearing requesting first makes any refresh reached during teardown return at once.
		requesting = false;
		handler.removeCallbacks(scheduledTask);
		// Each field is cleared before its framework call, so even a throwing removeUpdates or
		// unregister leaves the monitor ready to register afresh.
		LocationUpdateListener listener = locationListener;
		locationListener = null;
		currentRequest = null;
		if (listener != null) {
			try {
				locationManager.removeUpdates(listener);
			} catch (RuntimeException ignored) {
			}
		}
		ConnectivityManager.NetworkCallback callback = networkCallback;
		networkCallback = null;
		// Clearing the map keeps an old ALLOWED entry from granting access in the next session.
		networkStates.clear();
		if (callback != null) {
			try {
				connectivityManager.unregisterNetworkCallback(callback);
			} catch (RuntimeException ignored) {
			}
		}
		// Resetting lastStatus makes the next refresh notify even when it reaches the same
		// decision.
		lastStatus = -1;
		// Always reports no access, even when the activity was already told so.
		notifyStatus(false);
	}
}
