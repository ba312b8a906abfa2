/*
 * Gives a random UUID that is made on the first request and stored in the default preferences.
 * Separately, it manages an opt-out UUID in a text file on external storage: writing a new one,
 * deleting it, or reading it back.
 */
package jp.valdefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The tracking UUID: one made once and kept in the app's preferences, and an opt-out UUID in a file
 * on external storage that the maker's apps share.
 */
public class TrackingUUID {
	private static final String TAG = "TrackingUUID";
	private static final String KEY_GENERATED_UUID = "tracking_uuid";

	private static File optOutFile() {
		return new File(Environment.getExternalStorageDirectory(), "valdefen/optout_tracking_uuid.txt");
	}

	public static String getGeneratedUUID(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String uuid = prefs.getString(KEY_GENERATED_UUID, "");
		// An empty stored value means none exists yet. The new UUID is committed at once, so every
		// later call returns the same one.
		if (uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_GENERATED_UUID, uuid).commit();
		}
		return uuid;
	}

	/** Writes a new random UUID to the opt-out file; true when written. */
	public static boolean generateOptOutTrackingUUID() {
		File file = optOutFile();
		// Creates the valdefen folder if it is missing; if that fails, the writer below throws and
		// false is returned.
		file.getParentFile().mkdirs();
		try {
			// FileWriter replaces any earlier content, so after each call the file holds exactly
			// one new UUID.
			FileWriter writer = new FileWriter(file);
			writer.write(UUID.randomUUID().toString());
			writer.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "cannot write " + file + ": " + e);
			return false;
		}
	}

	public static void deleteOptOutTrackingUUID() {
		// A missing file is not an error; the boolean that delete returns is ignored.
		optOutFile().delete();
	}

	/** The opt-out file's text, "" when there is none. */
	public static String getOptOutText() {
		try {
			return new String(Files.readAllBytes(optOutFile().toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure, including a missing file, gives the empty string, so callers cannot
			// tell a missing file from a read error.
			return "";
		}
	}
}
