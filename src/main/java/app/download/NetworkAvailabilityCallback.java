/*
 * Records each available network as UNAVAILABLE in the monitor's networkStates, overwriting any
 * earlier entry, and removes lost ones, refreshing after each change; events are ignored once the
 * monitor's networkCallback is another object.
 */
package app.download;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkAvailabilityCallback
		extends ConnectivityManager.NetworkCallback {
	public final LocationMonitor monitor;

	public NetworkAvailabilityCallback(LocationMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onAvailable(Network network) {
		if (monitor.networkCallback != this) {
			return;
		}
		monitor.networkStates.put(network, WifiStatus.UNAVAILABLE);
		monitor.refresh();
	}

	@Override
	public void onLost(Network network) {
		if (monitor.networkCallback != this) {
			return;
		}
		monitor.networkStates.remove(network);
		monitor.refresh();
	}
}
