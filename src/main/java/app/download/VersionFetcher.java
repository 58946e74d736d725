/*
 * Downloads a small JSON document over HTTPS and parses it, failing with IOException on a non-200
 * status or a body over 4096 bytes.
 */
package app.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VersionFetcher {
	public static JSONObject fetchVersionInfo()
			throws IOException, JSONException {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(
				"https://simulator.example/latest.json").openConnection();
		try {
			// Redirects are not followed, so a 3xx reply fails the status check.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(4_500);
			connection.setReadTimeout(4_500);
			connection.setUseCaches(false);
			connection.setRequestProperty("Accept", "application/json");

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(
						"Versiegegevens niet beschikbaar");
			}

			try (InputStream input = connection.getInputStream()) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int read; (read = input.read(buffer)) != -1;) {
					// The size is checked before writing: with 4000 bytes held, a further
					// 1024-byte read would exceed 4096 and throws.
					if (output.size() + read > 4_096) {
						throw new IOException(
								"Versiegegevens te groot");
					}
					output.write(buffer, 0, read);
				}
				return new JSONObject(
						output.toString(StandardCharsets.UTF_8.name()));
			}
		} finally {
			// Runs whether parsing succeeds or throws.
			connection.disconnect();
		}
	}
}
