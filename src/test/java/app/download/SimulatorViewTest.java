/*
 * Exercises the simulator WebView through its shadow: the page loaded with a base URL, the
 * client's rules for navigation and sub-requests, and the two JavaScript bridges. Files are pushed
 * through the upload bridge in Base64 chunks, and the document picker is answered through
 * onActivityResult. The tests then check the written bytes or the toast text. Each upload is keyed
 * by the token that begin returns, and the staged file stays in a directory named after the
 * request code until the picker answers.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import nl.lanrodor.simulator.AppStart;
import nl.lanrodor.simulator.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 4, 5 and 6: the simulator page, its geometry bridge and saving a film or PDF. */
@RunWith(RobolectricTestRunner.class)
public class SimulatorViewTest {
    private static final String PAGE = "https://appassets.androidplatform.net/simulator.html";

    /**
     * Only the URL and the main-frame flag vary; every request is a header-less GET with no
     * gesture and no redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static UploadBridge downloads(MainActivity activity) {
        // Fetches the object registered under that JavaScript name; the cast fails if an object of
        // another type is registered.
        return (UploadBridge) shadowOf(activity.webView).getJavascriptInterface("KottelDownload");
    }

    /** Hands the file over as the page's download script does, in chunks of 49152 bytes. */
    private static ShadowActivity.IntentForResult save(MainActivity activity, String name,
            byte[] file) {
        UploadBridge bridge = downloads(activity);
        // begin takes the size as a string and returns the token, or an empty string when it
        // refuses the upload.
        String token = bridge.begin(name, String.valueOf(file.length));
        // For example, a 50152-byte film is sent as 49152 bytes and then 1000, which gives the two
        // appends the film test relies on.
        for (int at = 0; at < file.length; at += 49152) {
            assertTrue(bridge.append(token, Base64.encodeToString(Arrays.copyOfRange(
                    file, at, Math.min(file.length, at + 49152)), Base64.NO_WRAP)));
        }
        // After idling, the picker intent is read back, or null if no activity was started.
        assertTrue(bridge.finish(token));
        AppStart.idle(0);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static String awaitToast() throws InterruptedException {
        // Polls up to 100 times at 50 ms each, about 5 s, idling the main looper every time so
        // posted work can run; returns null if no toast appears.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            AppStart.idle(0);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pageLoadsWithItsPolicyAndDownloadScriptAndGoesNowhereElse() {
        MainActivity activity = AppStart.startAtClub().get();
        SimulatorView view = activity.webView;
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(view).getLastLoadDataWithBaseURL();
        // The page arrives as data under the base URL, and it must carry a content-security-policy
        // meta tag at the head and calls into both bridges.
        assertEquals(PAGE, load.baseUrl);
        assertTrue(load.data.contains("<head><meta http-equiv=\"Content-Security-Policy\""));
        assertTrue(load.data.contains("KottelDownload.begin("));
        assertTrue(load.data.contains("KottelGeometry.side("));

        WebViewClient client = shadowOf(view).getWebViewClient();
        // Of these four, only a main-frame load of the page with a fragment is allowed; the bare
        // page, a sub-frame and another site are blocked.
        assertFalse(client.shouldOverrideUrlLoading(view, request(PAGE + "#film", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request(PAGE, true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request(PAGE + "#film", false)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elders.example/#a", true)));
        // A data: sub-request returns null and loads normally, while a sub-request for the page
        // itself gets a 403 response.
        assertNull(client.shouldInterceptRequest(view, request("data:text/plain,a", false)));
        assertEquals(403, client.shouldInterceptRequest(view, request(PAGE, false)).getStatusCode());
    }

    @Test
    public void geometryBridgeAnswersUntilTheViewIsDestroyed() {
        MainActivity activity = AppStart.startAtClub().get();
        GeometryBridge bridge = (GeometryBridge) shadowOf(activity.webView)
                .getJavascriptInterface("KottelGeometry");
        // While the view lives, the bridge answers exactly as computeArc does.
        assertEquals(GeometryUtils.computeArc(false, -6, -6, 1, 1, 30, false),
                bridge.side(false, -6, -6, 1, 1, 30, false));
        // A third argument of 2 is refused where 1 was accepted.
        assertEquals("invalid", bridge.side(false, -6, -6, 2, 1, 30, false));

        // Losing Wi-Fi destroys the view, and a bridge still held answers unavailable instead of
        // computing.
        AppStart.wifi(activity, null);
        assertNull(activity.webView);
        assertEquals("unavailable", bridge.side(false, -6, -6, 1, 1, 30, false));
    }

    @Test
    public void savedFilmReachesThePickedDocumentAfterLeavingTheClub() throws Exception {
        MainActivity activity = AppStart.startAtClub().get();
        SimulatorView view = activity.webView;
        // One full chunk plus 1000 bytes needs two appends, and the seeded Random gives the same
        // bytes on every run.
        byte[] film = new byte[49152 + 1000];
        new Random(1).nextBytes(film);
        ShadowActivity.IntentForResult picker =
                save(activity, "20261215120000_Bewegingsmodel.webm", film);
        // The .webm name opens a document-creation picker of type video/webm.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("video/webm", picker.intent.getType());

        AppStart.wifi(activity, null);
        // The view is kept while a save waits for the picker, even though access has been lost.
        assertSame(view, activity.webView);

        Uri document = Uri.parse("content://documenten/film.webm");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registers an output stream for that URI so the copied bytes can be read back.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStream(document, saved);
        // Answering with the picker's request code copies the staged film into the picked
        // document.
        activity.onActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(document));
        assertEquals("Film opgeslagen.", awaitToast());
        assertArrayEquals(film, saved.toByteArray());
    }

    @Test
    public void cancelledOrMissingPickerDiscardsTheStagedFile() {
        MainActivity activity = AppStart.startAtClub().get();
        ShadowActivity.IntentForResult picker =
                save(activity, "20261215120000_Bewegingsmodel.pdf", "%PDF-1.4".getBytes());
        assertEquals("application/pdf", picker.intent.getType());
        File job = new File(activity.getNoBackupFilesDir(),
                "simulator-films/" + picker.requestCode);
        // A .pdf name gives the type application/pdf and a staged ready.pdf in the job directory.
        assertTrue(new File(job, "ready.pdf").isFile());
        activity.onActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);
        // Cancelling deletes the job directory and sets slot back to -1.
        assertFalse(job.exists());
        assertEquals(-1, activity.webView.slot);

        // With activity checking on, an intent that nothing resolves cannot start, so no picker
        // opens, a toast is shown and the slot stays free.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(save(activity, "20261215120000_Bewegingsmodel.pdf", "%PDF-1.4".getBytes()));
        assertEquals("De bestandskiezer is niet beschikbaar. Probeer de downloadlink opnieuw.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(-1, activity.webView.slot);
    }

    @Test
    public void uploadRefusesBadNamesSizesChunksAndASecondUpload() {
        MainActivity activity = AppStart.startAtClub().get();
        UploadBridge bridge = downloads(activity);
        // A name without the expected prefix, a disallowed extension and a zero size each get an
        // empty token.
        assertEquals("", bridge.begin("film.webm", "100"));
        assertEquals("", bridge.begin("20261215120000_Bewegingsmodel.exe", "100"));
        assertEquals("", bridge.begin("20261215120000_Bewegingsmodel.webm", "0"));
        String token = bridge.begin("20261215120000_Bewegingsmodel.webm", "100");
        // A second begin is refused while one upload is open, and finishing before any bytes have
        // arrived fails.
        assertEquals("", bridge.begin("20261215120000_Bewegingsmodel.webm", "100"));
        assertFalse(bridge.finish(token));
        token = bridge.begin("20261215120000_Bewegingsmodel.webm", "100");

        // Neither chunk is accepted, and no staging directory is left afterwards.
        assertFalse(bridge.append(token, Base64.encodeToString(new byte[99], Base64.NO_WRAP)));
        assertFalse(bridge.append(token, Base64.encodeToString(new byte[100], Base64.NO_WRAP)));
        assertNull(bridge.directory);
    }
}
