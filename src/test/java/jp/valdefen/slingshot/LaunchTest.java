/*
 * Launches StartActivity and checks the view stack it builds, the Unity view with the splash above
 * it. It also checks the start-up work seen through the tracker, the billing service calls and the
 * game server. A second launch shows that the install hit is remembered across runs.
 */
package jp.valdefen.slingshot;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
	@Test
	public void launchShowsUnityUnderSplashAndStartsEverything() {
		launch();
		ViewGroup unityLayout = activity.findViewById(R.id.UnityLayout);
		assertSame(activity.mUnityPlayer, unityLayout.getChildAt(0));
		ViewGroup root = (ViewGroup) unityLayout.getParent();
		View splash = activity.findViewById(R.id.SplashLayout);
		// SplashLayout sits after UnityLayout in the same parent, so it draws on top of the Unity
		// view.
		assertTrue(root.indexOfChild(splash) > root.indexOfChild(unityLayout));
		ImageView splashView = activity.findViewById(R.id.SplashView);
		assertEquals(View.VISIBLE, splashView.getVisibility());
		assertNotNull(splashView.getDrawable());

		assertFalse(AppHelper.getApplicationBootTime().isEmpty());
		// On a first launch both the /install and the /start hits are dispatched, billing support
		// is queried, and the daily present flag arrives later from the server.
		assertTrue(tracker.dispatched.contains("/install/a/1.0"));
		assertTrue(tracker.dispatched.contains("/start/a/1.0"));
		assertTrue(store.calls.contains("isBillingSupported"));
		waitFor(() -> AppHelper.isDailyPresentEnable() == 1);
		assertTrue(server.requests.contains("/daily_present"));
	}

	@Test
	public void installIsTrackedOnFirstLaunchOnly() {
		launch();
		controller.pause().stop().destroy();
		tracker.dispatched.clear();
		launch();
		// After a full destroy and relaunch only /start is sent, so the record of the install
		// outlives the activity.
		assertEquals("[/start/a/1.0]", tracker.dispatched.toString());
	}

	@Test
	public void removeSplashTakesTheSplashAway() {
		launch();
		AppHelper.removeSplash();
		// removeSplash empties SplashLayout rather than removing the layout itself.
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.SplashLayout)).getChildCount());
	}
}
