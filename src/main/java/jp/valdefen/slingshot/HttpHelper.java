/*
 * Sends plain or form requests to the server whose base URL NetworkHelper.init loaded, and returns
 * the body text. init records the boot time in Config and fetches the daily-present flag on a
 * background thread. When the request or the parsing fails, the flag stays false.
 */
package jp.valdefen.slingshot;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Calls to the game server at NetworkHelper.getHost(). init records this launch's boot time and
 * asks, in the background, whether the daily present is on.
 */
public class HttpHelper {
	private static final String TAG = "HttpHelper";
	/**
	 * volatile because the init thread writes it while other threads read it; it stays false until
	 * an answer with enable true arrives.
	 */
	public static volatile boolean dailyPresentEnable = false;

	public static void init(Activity ac, Config config) {
		config.getLastBootTime(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					dailyPresentEnable = new JSONObject(request("/daily_present", null)).getBoolean("enable");
				} catch (Exception e) {
					Log.e(TAG, "daily present: " + e);
				}
			}
		}).start();
	}

	/** GET path, or POST the form when it is given; the answer's body, or IOException unless 200. */
	public static String request(String path, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(NetworkHelper.getHost() + path).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Passing a form turns the request into a POST of its UTF-8 bytes; with null it stays
			// a GET.
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, e.g. 201 or 404, raises IOException naming the code and
			// the path.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// disconnect also runs when the status check throws.
			conn.disconnect();
		}
	}
}
