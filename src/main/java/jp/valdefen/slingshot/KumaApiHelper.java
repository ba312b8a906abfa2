/*
 * Holds the Activity given to init in a static field.
 */
package jp.valdefen.slingshot;

import android.app.Activity;

public class KumaApiHelper {
	private static Activity activity;

	public static void init(Activity ac) {
		activity = ac;
	}
}
