package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.GamesClient;

/**
 * Stand-in for Google Play Games' GameHelper (stubs/): no Google sign-in. Setup keeps the listener
 * and the clients asked for; a user-initiated sign-in connects the games client and succeeds.
 */
public class GameHelper {
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private final GamesClient gamesClient = new GamesClient();
	private GameHelperListener listener;
	public int clients;

	public GameHelper(Activity activity) {
	}

	public void enableDebugLog(boolean enabled, String tag) {
	}

	public void setup(GameHelperListener listener, int clientsToUse) {
		this.listener = listener;
		clients = clientsToUse;
	}

	public GamesClient getGamesClient() {
		return gamesClient;
	}

	/**
	 * Connects and reports success at once, with no sign-in flow; onActivityResult and
	 * enableDebugLog do nothing here.
	 */
	public void beginUserInitiatedSignIn() {
		gamesClient.connect();
		listener.onSignInSucceeded();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
