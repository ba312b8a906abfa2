package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v1 tracker (stubs/): nothing is sent anywhere. Page views queue
 * in hits until dispatch moves them to dispatched; the session, custom variables and referrer are kept.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	public String accountId;
	public String referrer;
	public final Map<Integer, String> customVars = new HashMap<Integer, String>();
	public final List<String> hits = new ArrayList<String>();
	public final List<String> dispatched = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	/**
	 * dispatchPeriod and context are ignored, so nothing is dispatched automatically as with the
	 * real tracker.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
	}

	public boolean setCustomVar(int index, String name, String value) {
		customVars.put(index, name + "=" + value);
		return true;
	}

	public boolean setReferrer(String referrer) {
		this.referrer = referrer;
		return true;
	}

	public void trackPageView(String page) {
		hits.add(page);
	}

	/**
	 * Only moves queued page views into dispatched; the real tracker sends them to Google
	 * Analytics.
	 */
	public boolean dispatch() {
		dispatched.addAll(hits);
		hits.clear();
		return true;
	}

	public void stopSession() {
		accountId = null;
	}
}
