/*
 * Turns off the recents-screen snapshot for the given activity.
 */
package app.download;

import nl.lanrodor.simulator.MainActivity;

public abstract class RecentsGuard {
    public static void disableRecents(MainActivity activity) {
        activity.setRecentsScreenshotEnabled(false);
    }
}
