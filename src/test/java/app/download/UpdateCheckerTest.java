/*
 * Checks the update offer end to end. Each test writes a latest.json with a version name and code
 * into the directory named by the versionServerDir property, lets UpdateChecker read it, and reads
 * the result from the activity's latestVersion and updateDialog. The tests cover which versions
 * are offered, what the dialog's buttons do, and how checks on resume are throttled.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import nl.lanrodor.simulator.AppStart;
import nl.lanrodor.simulator.MainActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 7: the update offer, read from the version server's stand-in in stubs/ (started by the
 * README's test command), whose latest.json each test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * Builds the JSON by concatenation and replaces any file written by an earlier test.
     */
    private static void serve(String name, long code) throws IOException {
        Files.writeString(Path.of(System.getProperty("versionServerDir"), "latest.json"),
                "{\"versionName\": \"" + name + "\", \"versionCode\": " + code + "}",
                StandardCharsets.UTF_8);
    }

    private static String await(MainActivity activity) throws InterruptedException {
        // Polls up to 200 times at 50 ms each, about 10 s, idling the main looper so a result
        // delivered through it can be set; returns null if none arrives.
        for (int i = 0; i < 200 && activity.latestVersion == null; i++) {
            Thread.sleep(50);
            AppStart.idle(0);
        }
        return activity.latestVersion;
    }

    /** What UpdateChecker hands to the activity for the served file (the manifest's code is 1). */
    private static String offered(String name, long code) throws IOException {
        serve(name, code);
        // run is called directly on the test thread, so a single idle delivers its result to the
        // activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new UpdateChecker(activity.getApplicationContext(), new Handler(Looper.getMainLooper()),
                new ActivityHolder(activity)).run();
        AppStart.idle(0);
        return activity.latestVersion;
    }

    @Test
    public void resumeOffersTheNewerVersionAndBijwerkenOpensItsDownloadPage() throws Exception {
        serve("1.2.3", 2);
        MainActivity activity = AppStart.startAtClub().get();
        // Resuming starts the check by itself, and the offer arrives as both the dialog and
        // latestVersion.
        assertEquals("1.2.3", await(activity));
        AlertDialog dialog = activity.updateDialog;
        assertEquals("Update beschikbaar", shadowOf(dialog).getTitle().toString());
        assertEquals("Versie 1.2.3 van de Köttelpeer’n Simulator is klaar om te downloaden.",
                shadowOf(dialog).getMessage().toString());

        // The positive button opens that version's download page with ACTION_VIEW and clears the
        // offer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(0);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://downloads.example/Club_Simulator_1.2.3.apk", download.getDataString());
        assertNull(activity.latestVersion);
    }

    @Test
    public void onlyAHigherCodeWithAThreePartNameIsOffered() throws IOException {
        // Against code 1, code 2 with a three-part name is offered; an equal code, a two-part name
        // or a suffixed name is not.
        assertEquals("1.2.3", offered("1.2.3", 2));
        assertNull(offered("1.2.3", 1));
        assertNull(offered("1.2", 2));
        assertNull(offered("1.2.3-beta", 2));
    }

    @Test
    public void laterCancelAndAMissingBrowserDropTheOfferAndResumesAreThrottled()
            throws Exception {
        serve("1.2.3", 2);
        ActivityController<MainActivity> controller = AppStart.startAtClub();
        MainActivity activity = controller.get();
        assertEquals("1.2.3", await(activity));
        // The negative button clears both the offer and the dialog.
        activity.updateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle(0);
        assertNull(activity.latestVersion);
        assertNull(activity.updateDialog);

        activity.latestVersion = "1.2.3";
        activity.showUpdateDialog();
        // Cancelling the dialog drops the offer as well.
        activity.updateDialog.cancel();
        AppStart.idle(0);
        assertNull(activity.latestVersion);

        // When no browser resolves, the positive button shows a toast instead and still drops the
        // offer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.latestVersion = "1.2.3";
        activity.showUpdateDialog();
        activity.updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(0);
        assertEquals("Open de downloadpagina in een browser om bij te werken.",
                ShadowToast.getTextOfLatestToast());
        assertNull(activity.latestVersion);

        // An immediate pause and resume leaves the next check time unchanged; after 900000 ms,
        // which is 15 minutes, a resume checks again and finds the offer.
        long next = activity.nextUpdateCheck;
        controller.pause().resume();
        assertEquals(next, activity.nextUpdateCheck);
        AppStart.idle(900_000);
        controller.pause().resume();
        assertNotNull(await(activity));
    }
}
