/*
 * Base class for Robolectric tests of StartActivity. Before each test it clears the recorded
 * UnityPlayer messages and analytics hits, and turns shop mode off. It also starts a GameServer on
 * the host from the game_server_host resource and installs a PlayStore into the application; after
 * each test the server is stopped. The helpers launch the activity, drain the main looper, wait
 * for conditions, and read the latest dialog.
 */
package jp.valdefen.slingshot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GameServer;
import stubs.PlayStore;

/** The stand-ins started and the game's side emptied before each test; the launch as Android does it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The tracker is a single shared instance, so it is not recreated per test; its recorded lists
	 * are cleared before each test instead.
	 */
	protected static final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	protected GameServer server;
	protected PlayStore store;
	protected ActivityController<StartActivity> controller;
	protected StartActivity activity;

	@Before
	public void startStandIns() throws Exception {
		UnityPlayer.sent.clear();
		tracker.hits.clear();
		tracker.dispatched.clear();
		AppHelper.setShopMode(false);
		server = GameServer.start(RuntimeEnvironment.getApplication().getString(R.string.game_server_host));
		store = PlayStore.install(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		stopGameServer();
	}

	protected void stopGameServer() {
		if (server != null) {
			server.stop();
			// Nulling the field means that, after a test stops the server early, the @After call
			// does nothing.
			server = null;
		}
	}

	protected StartActivity launch(Intent intent) {
		// setup drives the create, start and resume steps, and the idle then runs whatever those
		// steps posted to the main looper.
		controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	protected StartActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Runs the main looper until the condition holds, giving background threads their time. */
	protected static void waitFor(BooleanSupplier condition) {
		// Up to 500 rounds of idle plus a 10 ms sleep, about five seconds in all, before the test
		// fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met in time");
	}

	protected static String lastSent() {
		// Reads the newest entry as three parts, e.g. {"A","B","c"} gives "A.B c"; an empty list
		// throws.
		String[] s = UnityPlayer.sent.get(UnityPlayer.sent.size() - 1);
		return s[0] + "." + s[1] + " " + s[2];
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	protected static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// The idle lets the work the click posted, such as closing the dialog, run before the test
		// checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
