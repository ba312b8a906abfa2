/*
 * Holds the Activity given to Init in a static field.
 */
package jp.valdefen.slingshot;

import android.app.Activity;

public class KumaInstallChecker {
	private static Activity activity;

	public static void Init(Activity ac) {
		activity = ac;
	}
}
