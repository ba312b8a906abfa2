/*
 * Broadcasts INSTALL_REFERRER with a chosen referrer after launch. It checks that the a, p and c
 * values reach the game as a colon-joined promotion code. It also checks that only a c in the
 * campaign range opens the affiliate browser, and only once. Cancelling that browser finishes the
 * activity and kills the process.
 */
package jp.valdefen.slingshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowProcess;

public class ReferrerTest extends AppTestBase {
	private void installedWith(String referrer) {
		launch();
		// Running the main looper until idle delivers the broadcast to the receiver before the
		// test reads anything.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void affiliateReferrerReachesUnityAndOpensTheBrowserOnce() {
		installedWith("a=10&p=20&c=4100");
		assertEquals("a=10&p=20&c=4100", AppHelper.GetInstallReferrerAtInstall());
		assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
		// a=10, p=20 and c=4100 become 10:20:4100, in that order.
		assertEquals("LoginManager.SetPromotionCode 10:20:4100", lastSent());
		IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(StartActivity.AFFILIATE_BROWSER_REQUEST_CODE, browser.requestCode);
		// The whole referrer is URL-encoded into the referrer query parameter.
		assertEquals("http://ad.example/ad/cnt_slingshot.php?referrer=a%3D10%26p%3D20%26c%3D4100", browser.intent.getDataString());

		// A second check is false and starts no browser, so it opens only once.
		assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Cancelling the browser result finishes the activity and kills this process.
		shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void referrerParsingKeepsLastValueAndOpensNothingOutsideTheCampaignRange() {
		// a appears twice and the last value, 2, wins. x is ignored and p without = is empty,
		// giving 2::5000. c=5000 opens no browser.
		installedWith("a=1&x=9&a=2&p&c=5000");
		assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
		assertEquals("LoginManager.SetPromotionCode 2::5000", lastSent());
		// A non-numeric c is passed through unchanged and opens no browser.
		installedWith("c=x4100");
		assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
		assertEquals("LoginManager.SetPromotionCode ::x4100", lastSent());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
