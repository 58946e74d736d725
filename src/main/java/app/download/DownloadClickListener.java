/*
 * Dialog button listener that opens a browsable view intent for the APK of the offered version on
 * the download host.
 */
package app.download;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import nl.lanrodor.simulator.MainActivity;

public record DownloadClickListener(MainActivity activity, String version) implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The pending version is cleared first, so it ends up null whether or not a browser is
        // found.
        activity.latestVersion = null;
        try {
            // appendPath adds the name as one encoded path segment; for example, version 2.1
            // yields Club_Simulator_2.1.apk.
            var intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://downloads.example")
                            .buildUpon()
                            .appendPath("Club_Simulator_" + version + ".apk")
                            .build())
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, "Open de downloadpagina in een browser om bij te werken.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
