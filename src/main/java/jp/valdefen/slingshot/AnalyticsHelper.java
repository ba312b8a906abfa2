/*
 * Wraps one shared Google Analytics tracker for the app's static callers. init must run first. It
 * starts the tracker session and reads the version name that trackPageView appends to every page.
 * When no install date is stored yet, it records an "/install" page view and saves the date to
 * default shared preferences. The stored date is then attached as custom variable 1 on each init.
 */
package jp.valdefen.slingshot;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AnalyticsHelper {
	
	private static final String appid = "jp.valdefen.slingshot";
	private static final String uacode = "UA-00000000-0";
    private static GoogleAnalyticsTracker tracker;
    private static String version;
    private static final String SETTING_KEY_INSTALL_DATE = "install";
    
    public static void init(Activity ac) {
    	
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession(uacode, 300, ac);
        

		version = "";
		try {
			// Looks up the fixed package id rather than the running package, so if the app runs
			// under another id the version stays empty.
			version = ac.getPackageManager().getPackageInfo(appid, PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		try {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ac.getApplicationContext());

	        String installDate = prefs.getString(SETTING_KEY_INSTALL_DATE, "");
	        
	        if (installDate == "") {
	        	// Runs after the version lookup, so the install hit already carries the version
	        	// suffix.
	        	trackPageView("/install");
	        
		        // インストール日時
		        // yymmdd
		        SimpleDateFormat df = new SimpleDateFormat("yyMMdd", Locale.JAPAN);        
		        installDate = df.format(new Date());
	
		        // Once this is committed, later init calls find a stored date and skip the install
		        // hit.
		        prefs.edit().putString(SETTING_KEY_INSTALL_DATE, installDate).commit();
	        }
	        
	        tracker.setCustomVar(1, "installDate", installDate);
		}
		catch (Exception e) {
			// 特に対応しない
		}
	}
    public static void SetReferrer(String aReferrer) {
    	tracker.setReferrer(aReferrer);
    }
	public static void trackPageView(String page) {
		try {
			// For example, "/install" becomes "/install/a/" followed by the version name.
			tracker.trackPageView(page+"/a/"+version);
		}
		catch (Exception ex) {
			Log.d("Analytics",ex.toString());
		}
	}
	public static void dispatch() {
		tracker.dispatch();
	}
	
	public static void stopSession() {
	    tracker.stopSession();
	}
}
