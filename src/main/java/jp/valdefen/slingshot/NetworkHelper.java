/*
 * Caches the game_server_host string at init; getHost returns null until init has been called.
 */
package jp.valdefen.slingshot;

import android.content.Context;

/** The game server's base URL, from the game_server_host resource. */
public class NetworkHelper {
	private static String host;

	public static void init(Context context) {
		host = context.getString(R.string.game_server_host);
	}

	public static String getHost() {
		return host;
	}
}
