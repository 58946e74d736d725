/*
 * Clears activity.updateDialog when a dialog is dismissed, but only if the field still refers to
 * that dialog, so a newer one stays tracked.
 */
package app.download;

import android.content.DialogInterface;

import nl.lanrodor.simulator.MainActivity;

public record DialogDismissListener(MainActivity activity) implements DialogInterface.OnDismissListener {
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activity.updateDialog == dialog) {
            activity.updateDialog = null;
        }
    }
}
