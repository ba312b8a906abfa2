/*
 * Drives StartActivity through its lifecycle and key events with Robolectric's controller. It
 * checks, through the UnityPlayer calls log, that each step reaches the Unity player. Pausing also
 * dispatches pending analytics hits, destroying quits the player and unbinds the one service
 * connection, and a held menu key is consumed.
 */
package jp.valdefen.slingshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LifecycleTest extends AppTestBase {
	@Test
	public void lifecycleIsHandedToUnity() {
		launch();
		List<String> calls = activity.mUnityPlayer.calls;
		controller.pause();
		assertEquals("pause", calls.get(calls.size() - 1));
		// A hit tracked while running is dispatched by the next pause.
		tracker.trackPageView("/hit");
		controller.pause();
		assertTrue(tracker.dispatched.contains("/hit"));
		controller.resume().windowFocusChanged(true);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		controller.pause().stop().destroy();
		// configurationChanged 2 is ORIENTATION_LANDSCAPE, and quit is recorded when the activity
		// is destroyed.
		assertTrue(calls.containsAll(List.of("resume", "windowFocusChanged true", "configurationChanged 2", "quit")));
		// Exactly one service connection is unbound by the time the activity is destroyed.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void backGoesToUnityAndLongMenuIsConsumed() throws Exception {
		launch();
		// Back is passed to the Unity player (keyDown 4 and keyUp 4 are KEYCODE_BACK) and reported
		// as handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.mUnityPlayer.calls.containsAll(List.of("keyDown 4", "keyUp 4")));

		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// A first menu press is not consumed. The same down event 250 ms later counts as a long
		// press and is consumed. After key up the next press starts over and is again not
		// consumed.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		Thread.sleep(250);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}
}
