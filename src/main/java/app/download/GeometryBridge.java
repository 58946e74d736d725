/*
 * Exposes computeArc to page script; each call holds the simulator view's lock and returns
 * "unavailable" instead of computing once its destroyed flag is set.
 */
package app.download;

import android.webkit.JavascriptInterface;

public final class GeometryBridge {
	public final SimulatorView simulator;

	@JavascriptInterface
	public String side(boolean sideB, double xA, double yA, int turn,
			double radius, double angleDegrees, boolean capped) {
		synchronized (simulator) {
			if (simulator.destroyed) {
				return "unavailable";
			}
			return GeometryUtils.computeArc(
					sideB, xA, yA, turn, radius, angleDegrees, capped);
		}
	}

	public GeometryBridge(SimulatorView simulator) {
		this.simulator = simulator;
	}
}
