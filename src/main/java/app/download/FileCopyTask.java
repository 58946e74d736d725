/*
 * Copies a finished local file into a content Uri picked by the user, then reports the outcome
 * with a toast. The file's parent directory is always passed to SimulatorView.clearJob, whether
 * the copy succeeds or fails.
 */
package app.download;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public record FileCopyTask(Context context, File file, Uri uri, boolean pdf) implements Runnable {
    @Override
    public void run() {
        try {
            try (var input = new FileInputStream(file);
                    var output = context.getContentResolver().openOutputStream(uri, "w")) {
                // openOutputStream may return null; throwing here sends that case to the failure
                // toast.
                if (output == null) {
                    throw new IOException("Geen doelbestand");
                }
                // Copies in 64 KiB chunks; writing only readCount bytes handles a shorter final
                // read.
                var buffer = new byte[65_536];
                int readCount;
                while ((readCount = input.read(buffer)) != -1) {
                    output.write(buffer, 0, readCount);
                }
            } catch (RuntimeException | IOException ignored) {
                SimulatorView.showToast(context,
                        "Opslaan mislukt. Controleer de opslaglocatie en gebruik de downloadlink opnieuw.");
                return;
            }
        } finally {
            SimulatorView.clearJob(file.getParentFile());
        }
        // Reached only when the copy finished without an exception, since the failure path returns
        // early.
        SimulatorView.showToast(context, pdf ? "PDF opgeslagen." : "Film opgeslagen.");
    }
}
