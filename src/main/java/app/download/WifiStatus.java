/*
 * Wi-Fi classification that the monitor keeps for each network.
 */
package app.download;

public enum WifiStatus {
	ALLOWED,
	OTHER,
	UNAVAILABLE
}
