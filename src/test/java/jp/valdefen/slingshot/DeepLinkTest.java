/*
 * Sends VIEW intents carrying deep links to StartActivity, both at launch and as new intents
 * afterwards. It then checks which k/v pairs land in the player preferences file named after the
 * package.
 */
package jp.valdefen.slingshot;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;

public class DeepLinkTest extends AppTestBase {
	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	private SharedPreferences playerPrefs() {
		return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * The new intent is followed by a pause and a resume, as when a link reopens the running app,
	 * so the activity goes through its resume path after receiving it.
	 */
	private void sendLater(String uri) {
		controller.newIntent(view(uri)).pause().resume();
	}

	@Test
	public void allowedKeyIsSavedAtLaunchAndLater() {
		// Key lt with a non-empty value, an exampleapp link and a host under app.example is saved,
		// and a later link overwrites it.
		launch(view("exampleapp://news.app.example/?k=lt&v=first"));
		assertEquals("first", playerPrefs().getString("lt", null));
		sendLater("exampleapp://x.app.example/?k=lt&v=second");
		assertEquals("second", playerPrefs().getString("lt", null));
	}

	@Test
	public void otherKeysEmptyValuesSchemesAndHostsAreIgnored() {
		launch();
		// Each link differs from the accepted form in one part only (key, empty value, scheme,
		// host), and none of them writes anything.
		sendLater("exampleapp://x.app.example/?k=other&v=1");
		sendLater("exampleapp://x.app.example/?k=lt&v=");
		sendLater("http://x.app.example/?k=lt&v=1");
		sendLater("exampleapp://x.other.example/?k=lt&v=1");
		assertTrue(playerPrefs().getAll().isEmpty());
	}
}
