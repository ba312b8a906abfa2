/*
 * Takes the referrer extra of an install broadcast and stores it through Config.
 */
package jp.valdefen.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the referrer of Google Play's com.android.vending.INSTALL_REFERRER broadcast in the shared
 * config, for AppHelper.GetInstallReferrerAtInstall.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A broadcast without the extra changes nothing, so an earlier stored referrer is kept.
		if (referrer != null) {
			new Config(context).setReferrerAtInstalled(referrer);
		}
	}
}
