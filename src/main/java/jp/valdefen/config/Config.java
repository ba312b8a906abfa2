/*
 * Keeps two values in the private preferences file valdefen_config: the install referrer text and
 * a boot timestamp. Each is written with a synchronous commit, so a read right after a write sees
 * the new value. Subclasses read their own resources through the protected context.
 */
package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings shared by the maker's apps, kept in SharedPreferences: the install referrer and the
 * boot time.
 */
public class Config {
	private static final String PREFS_NAME = "valdefen_config";
	private static final String KEY_REFERRER_AT_INSTALLED = "referrer_at_installed";
	private static final String KEY_LAST_BOOT_TIME = "last_boot_time";

	protected final Context context;
	private final SharedPreferences prefs;

	public Config(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// "" until Google Play's INSTALL_REFERRER broadcast has come
	public String getReferrerAtInstalled() {
		return prefs.getString(KEY_REFERRER_AT_INSTALLED, "");
	}

	public void setReferrerAtInstalled(String referrer) {
		// commit writes on the calling thread before returning, so a later getReferrerAtInstalled
		// returns this value at once.
		prefs.edit().putString(KEY_REFERRER_AT_INSTALLED, referrer).commit();
	}

	// The recorded boot time (milliseconds since the epoch) as text; with update, now is recorded first.
	public String getLastBootTime(boolean update) {
		if (update) {
			// The millisecond count is stored as decimal text, e.g. 12345 becomes "12345"; the
			// getString below then returns the value just written.
			prefs.edit().putString(KEY_LAST_BOOT_TIME, String.valueOf(System.currentTimeMillis())).commit();
		}
		return prefs.getString(KEY_LAST_BOOT_TIME, "");
	}
}
