/*
 * Dialog cancel listener that forgets the activity's pending latestVersion when the user cancels
 * the dialog.
 */
package app.download;

import android.content.DialogInterface;

import nl.lanrodor.simulator.MainActivity;

public record ClearPendingCancelListener(MainActivity activity) implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
        activity.latestVersion = null;
    }
}
