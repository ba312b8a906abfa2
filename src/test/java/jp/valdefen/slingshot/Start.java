/*
 * Waits until the launch has reached the game server with its /daily_present request, then prints
 * the state. The view tree under the content view is printed recursively and each UnitySendMessage
 * appears as object.method "message". The PlayerPrefs, the daily present flag, the boot time, the
 * analytics state and the billing calls are printed after it.
 */
package jp.valdefen.slingshot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

/**
 * The start: Android launches StartActivity under Robolectric as from the home screen, or with the
 * deep link given as -Duri, and takes it through resume, with the stand-ins of stubs/ wired in; then
 * it prints what is on screen, what the game side was sent and the analytics hits.
 * mvn -q test -Dtest=Start [-Duri=exampleapp://x.app.example/?k=lt&v=1]
 */
public class Start extends AppTestBase {
	@Test
	public void start() {
		String uri = System.getProperty("uri");
		// Without the uri property the activity starts as from the launcher, with MAIN and
		// LAUNCHER.
		launch(uri == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		// Waits only for the request to be made; the daily present value printed below may still
		// be the one set before its answer.
		waitFor(() -> server.requests.contains("/daily_present"));
		System.out.println("== screen");
		print(activity.findViewById(android.R.id.content), "  ");
		System.out.println("== game side was sent");
		// Each entry is {object, method, message}, as UnitySendMessage stored it.
		for (String[] s : UnityPlayer.sent) {
			System.out.println("  " + s[0] + "." + s[1] + " \"" + s[2] + "\"");
		}
		System.out.println("  Unity player calls: " + activity.mUnityPlayer.calls);
		System.out.println("  PlayerPrefs: " + activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getAll());
		System.out.println("  daily present: " + AppHelper.isDailyPresentEnable() + ", boot time: " + AppHelper.getApplicationBootTime());
		System.out.println("== analytics dispatched: " + tracker.dispatched + ", custom vars: " + tracker.customVars);
		System.out.println("== Google Play billing service calls: " + store.calls);
	}

	private static void print(View v, String indent) {
		// Resource entry name of the view's id, or nothing for a view without one.
		String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
		System.out.println(indent + v.getClass().getSimpleName() + id + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		// UnityPlayer is a FrameLayout, but the walk stops there and prints none of its children.
		if (v instanceof ViewGroup && !(v instanceof UnityPlayer)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
