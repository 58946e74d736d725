/*
 * Dialog button listener that clears the activity's pending latestVersion, dropping the offered
 * update.
 */
package app.download;

import android.content.DialogInterface;

import nl.lanrodor.simulator.MainActivity;

public record ClearPendingClickListener(MainActivity activity) implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.latestVersion = null;
    }
}
