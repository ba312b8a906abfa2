/*
 * Holds the Activity given to init in a static field.
 */
package jp.valdefen.gcm;

import android.app.Activity;

public class RegistrarHelper {
	private static Activity activity;

	public static void init(Activity ac) {
		activity = ac;
	}
}
