/*
 * Hosts the bundled simulator page in a WebView with file, content and network loads blocked. It
 * injects a content security policy into the page's head and a download script before its closing
 * body tag. The page reaches Java through the KottelDownload and KottelGeometry bridges. Saved
 * files pass through job directories named after request codes: createJobDirectory claims one,
 * handleActivityResult reads the save dialog's result for that code and hands the finished file to
 * a copy thread, and clearJob removes it.
 */
package app.download;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

public final class SimulatorView extends WebView {
	public static final int BASE_REQUEST_CODE = 0x6400;
	/**
	 * Codes run from 0x6400 to 0x73FF; handleActivityResult ignores anything outside that range,
	 * and each code maps to one job directory.
	 */
	private static final int REQUEST_CODE_COUNT = 0x1000;
	private static final String JOB_DIRECTORY = "simulator-films";

	private static final String HTML_ORIGIN =
			"https://appassets.androidplatform.net/simulator.html";

	private static final String CONTENT_SECURITY_POLICY =
			"<meta http-equiv=\"Content-Security-Policy\" content=\""
			+ "default-src 'none'; script-src 'unsafe-inline'; "
			+ "style-src 'unsafe-inline'; img-src data:; media-src blob:; "
			+ "frame-src 'none'; object-src 'none'; base-uri 'none'; "
			+ "form-action 'none'\">";

	// Hands blob downloads from the page to the KottelDownload bridge in chunks.
	private static final String DOWNLOAD_SCRIPT =
			"<script>(function(){'use strict';const blobs=new Map();let sending=false;const create=URL.createObjectURL.bind(URL),revoke=URL.revokeObjectURL.bind(URL);URL.createObjectURL=function(obj){const url=create(obj);if(obj instanceof Blob)blobs.set(url,obj);return url;};URL.revokeObjectURL=function(url){blobs.delete(url);revoke(url);};const read=part=>new Promise((resolve,reject)=>{const r=new FileReader();r.onload=()=>resolve(r.result.slice(r.result.indexOf(',')+1));r.onerror=r.onabort=()=>reject(new Error('Een deel van het bestand kon niet worden gelezen.'));r.readAsDataURL(part);});document.addEventListener('click',async function(e){const a=e.target.closest?.('a');if(!a||!a.download||(a.id!=='download'&&a.id!=='pdfDownload'))return;e.preventDefault();const pdf=a.id==='pdfDownload',status=document.getElementById(pdf?'pdfStatus':'exportStatus');if(sending){if(status)status.textContent='Er wordt al een bestand klaargezet. Probeer de downloadlink opnieuw.';return;}sending=true;const file=blobs.get(a.href);let token='';try{if(!file)throw new Error(pdf?'Maak de PDF opnieuw.':'Maak de film opnieuw.');token=KottelDownload.begin(a.download,String(file.size));if(!token)throw new Error('Sluit een andere opslagopdracht of controleer de vrije ruimte.');for(let pos=0;pos<file.size;pos+=49152){const block=await read(file.slice(pos,pos+49152));if(!KottelDownload.append(token,block))throw new Error('Het bestand kon niet worden klaargezet.');}if(!KottelDownload.finish(token))throw new Error('Het bestand is niet volledig ontvangen.');}catch(err){if(token)KottelDownload.abort(token);if(status)status.textContent='Opslaan mislukt. '+err.message;}finally{sending=false;}},true);})();</script></body>";

	public final Activity activity;
	public final UploadBridge downloadBridge = new UploadBridge(this);
	public int slot = -1;
	/**
	 * Read by GeometryBridge while it holds this view's lock.
	 */
	public boolean destroyed;

	public SimulatorView(Activity activity) {
		super(activity);
		this.activity = activity;
		// This setting is static and applies to every WebView in the process.
		setWebContentsDebuggingEnabled(false);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setBlockNetworkLoads(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);
		settings.setGeolocationEnabled(false);
		setWebViewClient(new SandboxWebViewClient());
		// The name KottelDownload must match the calls made in DOWNLOAD_SCRIPT.
		addJavascriptInterface(downloadBridge, "KottelDownload");
		addJavascriptInterface(new GeometryBridge(this), "KottelGeometry");

		try (InputStream input = activity.getAssets().open("simulator.html")) {
			ByteArrayOutputStream html = new ByteArrayOutputStream(200_000);
			byte[] buffer = new byte[8192];
			for (int read; (read = input.read(buffer)) != -1;) {
				html.write(buffer, 0, read);
			}

			String page = html.toString(StandardCharsets.UTF_8.name());
			// Both markers are required because the policy and the script are inserted by
			// replacing them; the script ends with its own </body>, which puts the closing tag
			// back.
			if (!page.contains("<head>") || !page.contains("</body>")) {
				throw new IOException("Incomplete simulator asset");
			}
			loadDataWithBaseURL(HTML_ORIGIN,
					page.replace("<head>", "<head>" + CONTENT_SECURITY_POLICY)
							.replace("</body>", DOWNLOAD_SCRIPT),
					"text/html", "UTF-8", HTML_ORIGIN);
		} catch (IOException ignored) {
			// Any read failure, including missing markers, shows a short error page instead.
			loadDataWithBaseURL(HTML_ORIGIN,
					"<!doctype html><html lang=nl>"
							+ "<p>De ingebouwde simulator kon niet worden geopend."
							+ "</p></html>",
					"text/html", "UTF-8", HTML_ORIGIN);
		}
	}

	public static File createJobDirectory(Context context) throws IOException {
		File parent = new File(context.getNoBackupFilesDir(), JOB_DIRECTORY);
		// The second isDirectory covers the case where mkdirs fails because the directory appeared
		// in between.
		if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException();
		}
		// Each job directory is named after the request code used for its save dialog.
		int start = ThreadLocalRandom.current().nextInt(REQUEST_CODE_COUNT);
		for (int offset = 0; offset < REQUEST_CODE_COUNT; ++offset) {
			int code = BASE_REQUEST_CODE
					+ (start + offset) % REQUEST_CODE_COUNT;
			File directory = new File(parent, Integer.toString(code));
			if (directory.mkdir()) {
				return directory;
			}
		}
		throw new IOException("Geen vrije opslagopdracht");
	}

	public static boolean handleActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		if (requestCode < BASE_REQUEST_CODE
				|| requestCode >= BASE_REQUEST_CODE + REQUEST_CODE_COUNT) {
			return false;
		}

		Context context = activity.getApplicationContext();
		File directory = new File(new File(context.getNoBackupFilesDir(),
				JOB_DIRECTORY), Integer.toString(requestCode));
		File pdf = new File(directory, "ready.pdf");
		// ready.pdf wins over ready when both exist.
		boolean asPdf = pdf.isFile();
		File source = asPdf ? pdf : new File(directory, "ready");
		if (!source.isFile()) {
			return false;
		}

		Uri destination = data == null ? null : data.getData();
		// A cancelled dialog, a missing result or a non-content URI discards the job and still
		// reports the code as handled.
		if (resultCode != Activity.RESULT_OK || destination == null
				|| !ContentResolver.SCHEME_CONTENT
						.equals(destination.getScheme())) {
			clearJob(directory);
			return true;
		}

		File saving = new File(directory, "saving");
		// Renaming to saving marks the file as taken before the copy thread starts; if the rename
		// fails, the job is left as is and false is returned.
		if (!source.renameTo(saving)) {
			return false;
		}
		new Thread(new FileCopyTask(context, saving, destination, asPdf),
				"Simulatorbestand opslaan").start();
		return true;
	}

	/**
	 * Deletes the four file names jobs use, then the directory, whose delete fails if anything
	 * else remains.
	 */
	public static void clearJob(File directory) {
		if (directory == null) {
			return;
		}

		new File(directory, "building").delete();
		new File(directory, "ready").delete();
		new File(directory, "ready.pdf").delete();
		new File(directory, "saving").delete();
		directory.delete();
	}

	public static void showToast(Context context, String text) {
		Context application = context.getApplicationContext();
		// Posts to the main looper with the application context rather than the given one.
		new Handler(Looper.getMainLooper()).post(
				new MessageTask(application, text, 0));
	}
}
