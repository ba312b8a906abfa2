package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (stubs/): no engine runs. It keeps what the activity hands
 * it in calls, and each UnitySendMessage as {object, method, message} in sent, for the start and
 * the tests to read.
 */
public class UnityPlayer extends FrameLayout {
	public static final List<String[]> sent = new ArrayList<String[]>();
	public final List<String> calls = new ArrayList<String>();
	private final Bundle settings = new Bundle();

	public UnityPlayer(Activity activity) {
		super(activity);
	}

	/**
	 * Only records the message; Unity calls the named method on the named GameObject.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		sent.add(new String[]{object, method, message});
	}

	public Bundle getSettings() {
		return settings;
	}

	/**
	 * Records only glesMode and ignores trueColor8888.
	 */
	public void init(int glesMode, boolean trueColor8888) {
		calls.add("init " + glesMode);
	}

	public View getView() {
		return this;
	}

	public void quit() {
		calls.add("quit");
	}

	public void resume() {
		calls.add("resume");
	}

	public void pause() {
		calls.add("pause");
	}

	public void configurationChanged(Configuration newConfig) {
		calls.add("configurationChanged " + newConfig.orientation);
	}

	public void windowFocusChanged(boolean hasFocus) {
		calls.add("windowFocusChanged " + hasFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		calls.add("keyDown " + keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		calls.add("keyUp " + keyCode);
		return true;
	}
}
