/*
 * Compares the installed version code with fetched version info, then posts a MessageTask to the
 * handler carrying a newer version name or null.
 */
package app.download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateChecker implements Runnable {
	public final Context context;
	public final Handler handler;
	public final ActivityHolder callback;

	public UpdateChecker(Context context, Handler handler,
			ActivityHolder callback) {
		this.context = context;
		this.handler = handler;
		this.callback = callback;
	}

	@Override
	public void run() {
		String latest = null;
		try {
			long installed = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0)
					.getLongVersionCode();
			JSONObject latestVersion = VersionFetcher.fetchVersionInfo();
			String name = latestVersion.getString("versionName");
			// Only a higher versionCode whose name is three dot-separated numbers of 1 to 9
			// digits, such as 2.10.3, is kept; any listed exception leaves latest null, and the
			// post still happens.
			if (latestVersion.getLong("versionCode") > installed
					&& name.matches(
							"[0-9]{1,9}(\\.[0-9]{1,9}){2}")) {
				latest = name;
			}
		} catch (IOException | JSONException
				| PackageManager.NameNotFoundException ignored) {
		}

		handler.post(new MessageTask(callback, latest, 1));
	}
}
