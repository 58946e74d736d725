/*
 * Classifies Wi-Fi networks by SSID into the monitor's networkStates map, drops networks that are
 * not Wi-Fi or that run over a VPN, and refreshes the monitor on changes; it does nothing once the
 * monitor's networkCallback is another object.
 */
package app.download;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;

public final class WifiNetworkCallback
		extends ConnectivityManager.NetworkCallback {
	public final LocationMonitor monitor;

	public WifiNetworkCallback(LocationMonitor monitor) {
		// The flag lets transport info carry location-dependent fields such as the SSID.
		super(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO);
		this.monitor = monitor;
	}

	@Override
	public void onAvailable(Network network) {
		if (monitor.networkCallback != this) {
			return;
		}
		// putIfAbsent keeps a status already set by a capabilities update, and no refresh runs
		// here.
		monitor.networkStates.putIfAbsent(network, WifiStatus.UNAVAILABLE);
	}

	@Override
	public void onCapabilitiesChanged(Network network,
			NetworkCapabilities capabilities) {
		if (monitor.networkCallback != this) {
			return;
		}

		if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
				|| capabilities.hasTransport(
						NetworkCapabilities.TRANSPORT_VPN)) {
			monitor.networkStates.remove(network);
			monitor.refresh();
			return;
		}

		String ssid = null;
		if (capabilities.getTransportInfo() instanceof WifiInfo wifiInfo) {
			ssid = wifiInfo.getSSID();
		}

		WifiStatus status = WifiStatus.UNAVAILABLE;
		// Null, empty or placeholder SSIDs stay UNAVAILABLE.
		if (ssid != null && !ssid.isEmpty()
				&& !"<unknown ssid>".equals(ssid)) {
			status = LocationMonitor.isAllowedSsid(ssid)
					? WifiStatus.ALLOWED
					: WifiStatus.OTHER;
		}
		monitor.networkStates.put(network, status);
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
