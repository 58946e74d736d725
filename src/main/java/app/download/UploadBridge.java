/*
 * Receives a file from page JavaScript in three steps: begin checks the name and size, opens a
 * "building" file in a new job directory and returns a random upload id; append writes fixed-size
 * Base64 chunks tagged with that id; finish checks the total, renames the file and hands the
 * directory and its slot to a CreateDocumentTask on the UI thread. The SimulatorView's monitor
 * guards all of this state, and MainActivity takes the same lock. Any failure discards the whole
 * upload through reset.
 */
package app.download;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

// JavaScript-brug waarmee de webpagina een bestand in stukken aanlevert.
// Het document wordt pas na finish aangemaakt en per stuk geverifieerd.
public final class UploadBridge {
    /**
     * Its monitor guards every field below, because JavaScript interface calls arrive off the UI
     * thread.
     */
    public final SimulatorView webView;
    
    public FileOutputStream output;
    /**
     * A non-null directory means an upload is open.
     */
    public File directory;
    public String uploadId;
    public String fileName;
    public long expectedSize;
    public long bytesWritten;
    
    public UploadBridge(SimulatorView webView) {
        this.webView = webView;
    }
    
    /**
     * Closes the stream, ignoring errors, and deletes the job directory; every shown caller holds
     * the webView lock. fileName, expectedSize and bytesWritten stay stale until the next begin
     * overwrites them.
     */
    public void reset() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
        }
        output = null;
        SimulatorView.clearJob(directory);
        directory = null;
        uploadId = null;
    }
    
    @JavascriptInterface
    public String begin(String fileName, String sizeText) {
        synchronized (webView) {
            // A slot other than -1 means an earlier document is still being handed off, so no new
            // upload starts until it is cleared.
            if (webView.destroyed || webView.slot != -1) return "";
            // Only one upload may be open at a time.
            if (directory != null) return "";
            if (fileName == null || fileName.length() > 200
                    || !(fileName.matches(
                            "[0-9]{14}_[A-Za-z0-9_.+\\-]+\\.(mp4|webm|avi)")
                        || fileName.matches(
                            "[0-9]{14}_Bewegingsmodel\\.pdf"))) {
                return "";
            }
            // At most 16 digits keeps the value below Long.MAX_VALUE, so parseLong cannot overflow
            // here.
            if (sizeText == null || !sizeText.matches("[0-9]{1,16}")) {
                return "";
            }
            try {
                expectedSize = Long.parseLong(sizeText);
                File filesDir = webView.activity.getNoBackupFilesDir();
                // Empty files and files larger than the free space are refused before anything is
                // created.
                if (expectedSize <= 0 || expectedSize > filesDir.getUsableSpace()) {
                    return "";
                }
                directory = SimulatorView.createJobDirectory(webView.activity);
                output = new FileOutputStream(new File(directory, "building"));
                bytesWritten = 0;
                this.fileName = fileName;
                // The page must pass this random id to append, finish and abort; an empty return
                // string means refusal.
                uploadId = UUID.randomUUID().toString();
                return uploadId;
            } catch (IOException | RuntimeException ignored) {
                reset();
                return "";
            }
        }
    }
    
    @JavascriptInterface
    public boolean append(String uploadId, String data64) {
        synchronized (webView) {
            if (webView.destroyed || uploadId == null
                    || !uploadId.equals(this.uploadId) || output == null) {
                return false;
            }
            // Every chunk must be exactly 49152 bytes except the last, which carries the
            // remainder; 100000 bytes arrive as 49152, 49152 and 1696. The min keeps the cast to
            // int in range.
            int chunkSize = (int) Math.min(
                    49152L, expectedSize - bytesWritten);
            // The Base64 length is checked before decoding: 49152 bytes need 65536 characters and
            // 1696 bytes need 2264. A chunk sent after the file is complete gets chunkSize 0 and
            // aborts the upload.
            if (chunkSize <= 0 || data64 == null
                    || data64.length() != ((chunkSize + 2) / 3) * 4) {
                reset();
                return false;
            }
            try {
                // Malformed Base64 throws IllegalArgumentException, which the RuntimeException
                // branch turns into a reset.
                byte[] data = Base64.decode(data64, Base64.NO_WRAP);
                if (data.length != chunkSize) {
                    throw new IOException("Onjuist bestandsdeel");
                }
                output.write(data);
                bytesWritten += data.length;
                return true;
            } catch (IOException | RuntimeException e) {
                reset();
                return false;
            }
        }
    }
    
    @JavascriptInterface
    public boolean finish(String uploadId) {
        synchronized (webView) {
            if (webView.destroyed || uploadId == null
                    || !uploadId.equals(this.uploadId) || output == null) {
                return false;
            }
            try {
                if (bytesWritten != expectedSize) {
                    throw new IOException("Onvolledig bestand");
                }
                output.close();
                // Nulling output before the rename keeps reset from closing the stream again if a
                // later step fails.
                output = null;
                String documentName = fileName.endsWith(".pdf")
                    ? "ready.pdf" : "ready";
                File document = new File(directory, documentName);
                if (!new File(directory, "building").renameTo(document)) {
                    throw new IOException();
                }
                // The slot is the numeric name of the job directory; a non-numeric name throws and
                // discards the upload.
                int slot = Integer.parseInt(directory.getName());
                File createdDirectory = directory;
                // Clearing directory and uploadId passes the directory to CreateDocumentTask, so a
                // later reset no longer deletes it and the same id cannot finish twice.
                directory = null;
                this.uploadId = null;
                // Setting slot makes begin refuse new uploads until the slot returns to -1.
                webView.slot = slot;
                webView.activity.runOnUiThread(new CreateDocumentTask(
                    this, slot, fileName, createdDirectory));
                return true;
            } catch (IOException | RuntimeException e) {
                reset();
                return false;
            }
        }
    }
    
    @JavascriptInterface
    public void abort(String uploadId) {
        synchronized (webView) {
            // A stale or unknown id is ignored, so it cannot cancel a newer upload.
            if (uploadId != null && uploadId.equals(this.uploadId)) {
                reset();
            }
        }
    }
}
