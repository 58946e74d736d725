/*
 * Opens the system create-document picker for a prepared export file, with a MIME type chosen from
 * the file name's extension. The result comes back to the activity under requestCode. If the view
 * is gone or the picker can't start, the reserved slot is released by setting it to -1 and the job
 * directory is cleared.
 */
package app.download;

import android.content.Intent;

import java.io.File;

public record CreateDocumentTask(UploadBridge owner, int requestCode, String fileName, File directory) implements Runnable {
    @Override
    public void run() {
        var view = owner.webView;
        // The view object is the lock for destroyed and slot, so the check and the slot release
        // happen together.
        synchronized (view) {
            if (view.destroyed || view.activity.isFinishing() || view.activity.isDestroyed()) {
                view.slot = -1;
                SimulatorView.clearJob(directory);
                return;
            }
        }
        // Any name not ending in .pdf, .mp4 or .webm falls through to the AVI type.
        var mime = fileName.endsWith(".pdf")
                ? "application/pdf"
                : fileName.endsWith(".mp4")
                        ? "video/mp4"
                        : fileName.endsWith(".webm")
                                ? "video/webm"
                                : "video/x-msvideo";
        var intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_TITLE, fileName);
        try {
            view.activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException ignored) {
            synchronized (view) {
                view.slot = -1;
            }
            SimulatorView.clearJob(directory);
            SimulatorView.showToast(view.activity, "De bestandskiezer is niet beschikbaar. Probeer de downloadlink opnieuw.");
        }
    }
}
