/*
 * Extends the shared, preferences-backed config with two boolean flags. Both are read from this
 * app's resources on every call, through the inherited context.
 */
package jp.valdefen.slingshot;

import android.content.Context;

/** This app's config: the shared settings, and this app's own from its resources. */
public class Config extends jp.valdefen.config.Config {

	public Config(Context context) {
		super(context);
	}

	public boolean getScreenLockMode() {
		return context.getResources().getBoolean(R.bool.config_screen_lock_mode);
	}

	public boolean getEnableAdView() {
		return context.getResources().getBoolean(R.bool.config_enable_ad_view);
	}
}
