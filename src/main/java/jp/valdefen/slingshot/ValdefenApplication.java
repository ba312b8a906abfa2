/*
 * Creates one shared jp.valdefen.config.Config when the application starts, and hands it out
 * through getConfig.
 */
package jp.valdefen.slingshot;

import android.app.Application;

public class ValdefenApplication extends Application {
	private jp.valdefen.config.Config config;

	@Override
	public void onCreate() {
		super.onCreate();
		config = new jp.valdefen.config.Config(this);
	}

	public jp.valdefen.config.Config getConfig() {
		return config;
	}
}
