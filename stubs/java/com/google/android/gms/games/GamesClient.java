package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Games' client (stubs/): no Google server. It keeps its connection and
 * the achievements unlocked; an unlock answers STATUS_OK.
 */
public class GamesClient {
	public static final int STATUS_OK = 0;
	public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
	public final List<String> unlocked = new ArrayList<String>();
	private boolean connected;

	public void connect() {
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}

	public Intent getAchievementsIntent() {
		return new Intent(ACTION_VIEW_ACHIEVEMENTS);
	}

	/**
	 * Calls the listener at once with STATUS_OK; Play Games reports the result asynchronously
	 * after reaching its server.
	 */
	public void unlockAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId) {
		unlocked.add(achievementId);
		listener.onAchievementUpdated(STATUS_OK, achievementId);
	}
}
