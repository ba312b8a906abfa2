/*
 * Each test launches StartActivity through AppTestBase and then reads the static AppHelper,
 * AnalyticsHelper and AppConsts calls. It compares their answers with what the test's game server,
 * Robolectric's package manager, the Analytics tracker and the Facebook Settings list hold. Values
 * fed by the config server come back asynchronously, so those tests first wait for the request and
 * then for the flag to change.
 */
package jp.valdefen.slingshot;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.facebook.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Shadows;

public class BridgeValuesTest extends AppTestBase {
	/**
	 * Lower-case hex in 8-4-4-4-12 groups, the layout UUID.toString gives; an upper-case UUID
	 * would not match.
	 */
	private static final String UUID_FORM = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

	/**
	 * Registers a package with the given ApplicationInfo flags in Robolectric's package manager,
	 * so checkInstallPackage can be shown to tell a plain install from a system app.
	 */
	private void install(String packageName, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = flags;
		Shadows.shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void settingsComeFromConfigServerBootAndDevice() {
		long before = System.currentTimeMillis();
		// Makes the server answer that no daily present is due; the flag is read only after both
		// the request and the resulting value 0 have been seen.
		server.dailyPresent = false;
		launch();
		waitFor(() -> server.requests.contains("/daily_present"));
		waitFor(() -> AppHelper.isDailyPresentEnable() == 0);
		assertEquals("false", AppHelper.getScreenLockMode());
		assertEquals(0, AppHelper.isAdsRemoved());
		// The boot time is a string of epoch milliseconds taken at launch, so it can be no earlier
		// than the time read before launch.
		assertTrue(Long.parseLong(AppHelper.getApplicationBootTime()) >= before);
		// The country of the device locale, US under Robolectric's default locale.
		assertEquals("US", AppHelper.getLocale());

		install("jp.example.game", 0);
		install("jp.example.system", ApplicationInfo.FLAG_SYSTEM);
		// 1 only for an installed non-system package; a system app and an absent package both give
		// 0.
		assertEquals(1, AppHelper.checkInstallPackage("jp.example.game"));
		assertEquals(0, AppHelper.checkInstallPackage("jp.example.system"));
		assertEquals(0, AppHelper.checkInstallPackage("jp.example.none"));

		// Landscape is set first so the check proves that unloackOrientation resets the request to
		// UNSPECIFIED.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		AppHelper.unloackOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void trackingUUIDIsKeptAndOptOutFileWrittenAndDeleted() {
		launch();
		String uuid = AppHelper.GetGeneratedUUID();
		assertTrue(uuid.matches(UUID_FORM));
		// The UUID is generated once and kept, so a second call returns the same value.
		assertEquals(uuid, AppHelper.GetGeneratedUUID());
		// The opt-out text is empty until GenerateOptOutTrackingUUID writes a fresh UUID, distinct
		// from the tracking one; DeleteOptOutTrackingUUID brings back the empty text.
		assertEquals("", AppHelper.GetOptOutText());
		assertTrue(AppHelper.GenerateOptOutTrackingUUID());
		String optOut = AppHelper.GetOptOutText();
		assertTrue(optOut.matches(UUID_FORM));
		assertNotEquals(uuid, optOut);
		AppHelper.DeleteOptOutTrackingUUID();
		assertEquals("", AppHelper.GetOptOutText());
	}

	@Test
	public void analyticsHitsCarryVersionInstallDateAndReferrer() {
		launch();
		// Custom variable 1 holds the install date as yyMMdd, which on a first launch is today's
		// date.
		String today = new SimpleDateFormat("yyMMdd", Locale.JAPAN).format(new Date());
		assertEquals("installDate=" + today, tracker.customVars.get(1));
		AnalyticsHelper.trackPageView("/shop");
		AnalyticsHelper.SetReferrer("utm_source=test");
		assertEquals("utm_source=test", tracker.referrer);
		// trackPageView appends /a/1.0 to the page and only queues the hit; it shows in dispatched
		// only after dispatch.
		assertFalse(tracker.dispatched.contains("/shop/a/1.0"));
		AnalyticsHelper.dispatch();
		assertTrue(tracker.dispatched.contains("/shop/a/1.0"));
		// stopSession clears the tracker's account id.
		AnalyticsHelper.stopSession();
		assertNull(tracker.accountId);
	}

	@Test
	public void facebookInstallIsPublishedUnderThisPackage() {
		launch();
		// The list is static and cleared after launch, so only the install published by this call
		// is counted.
		Settings.publishedInstalls.clear();
		assertTrue(AppHelper.publishInstallToFacebook());
		assertEquals("[000000000000000]", Settings.publishedInstalls.toString());
	}

	@Test
	public void facebookInstallIsRefusedUnderAnotherPackage() {
		Settings.publishedInstalls.clear();
		// Without a launch, AppHelper.activity is swapped for an activity reporting another
		// package name; publishInstallToFacebook then refuses and publishes nothing.
		AppHelper.activity = new StartActivity() {
			@Override
			public String getPackageName() {
				return "jp.example.other";
			}
		};
		assertFalse(AppHelper.publishInstallToFacebook());
		assertTrue(Settings.publishedInstalls.isEmpty());
	}

	@Test
	public void productNameIsThatOfTheFirstIdContainingTheGivenOne() {
		launch();
		// The id containing gem5 gives 5 Gems. That id also contains gem, yet gem gives 1 Gem, so
		// the first listed match wins. No match gives the empty string.
		assertEquals("5 Gems", AppConsts.getProductNameById("gem5", activity));
		assertEquals("1 Gem", AppConsts.getProductNameById("gem", activity));
		assertEquals("", AppConsts.getProductNameById("coin", activity));
	}
}
