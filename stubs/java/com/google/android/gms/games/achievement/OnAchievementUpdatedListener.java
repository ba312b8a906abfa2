package com.google.android.gms.games.achievement;

/** Stand-in for Google Play Games' listener (stubs/). */
public interface OnAchievementUpdatedListener {
	void onAchievementUpdated(int statusCode, String achievementId);
}
