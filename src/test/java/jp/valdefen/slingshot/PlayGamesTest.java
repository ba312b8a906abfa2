/*
 * signin opens the achievements screen for a result, and connect marks the games client connected.
 * An unlock then reaches the game as NativeReceiver.onAchievementUpdated with a JSON body.
 */
package jp.valdefen.slingshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class PlayGamesTest extends AppTestBase {
	@Test
	public void signInShowsAchievementsAndUnlockReportsToUnity() {
		launch();
		assertFalse(activity.isConnected());
		activity.signin();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		activity.connect();
		assertTrue(activity.isConnected());
		activity.unlockAchievement("first_shot");
		// statusCode 0 is GamesClient.STATUS_OK, which the games client always answers.
		assertEquals("NativeReceiver.onAchievementUpdated {\"achievementId\":\"first_shot\",\"statusCode\":0}", lastSent());
	}
}
