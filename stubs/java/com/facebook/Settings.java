package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Facebook SDK's Settings (stubs/): keeps each app id whose install is published. */
public final class Settings {
	public static final List<String> publishedInstalls = new ArrayList<String>();

	/**
	 * Only records the app id; the Facebook SDK publishes the install to Facebook in the
	 * background.
	 */
	public static void publishInstallAsync(Context context, String applicationId) {
		publishedInstalls.add(applicationId);
	}
}
