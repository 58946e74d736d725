/*
 * Forwards platform location events to a LocationMonitor and ignores them once the monitor's
 * locationListener is another object. A new fix goes to accept before refresh; provider changes
 * only refresh.
 */
package app.download;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class LocationUpdateListener implements LocationListener {
	public final LocationMonitor monitor;

	public LocationUpdateListener(LocationMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (monitor.locationListener != this) {
			return;
		}
		monitor.accept(location);
		monitor.refresh();
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (monitor.locationListener == this) {
			monitor.refresh();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (monitor.locationListener != this) {
			return;
		}
		// Drops the stored fix only when it came from the disabled provider.
		if (monitor.lastLocation != null
				&& provider.equals(monitor.lastLocation.getProvider())) {
			monitor.lastLocation = null;
		}
		monitor.refresh();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
