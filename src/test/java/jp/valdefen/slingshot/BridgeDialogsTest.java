/*
 * Drives AppHelper's dialog and link calls against a launched StartActivity. It checks the titles
 * and messages, the view intents each button starts, and the analytics hits that are recorded. It
 * also checks that the quit dialog is shown only once until closed and that confirming it kills
 * the process. Finally, it checks that the invitation dialog copies its code, starts a mail
 * chooser, or closes on back.
 */
package jp.valdefen.slingshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class BridgeDialogsTest extends AppTestBase {
	private AlertDialog shown(String title) {
		// Idles first, so dialogs that AppHelper posted to the main thread are shown before the
		// newest dialog's title is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(title, shadowOf(dialog()).getTitle().toString());
		return dialog();
	}

	private String nextStarted() {
		Intent i = shadowOf(activity).getNextStartedActivity();
		// Joins the action and the data with a space; an intent with no data gives "null" after
		// the space.
		return i.getAction() + " " + i.getDataString();
	}

	@Test
	public void dialogButtonsOpenTheirPagesAndTrackWhereTheCodeSays() {
		launch();
		AppHelper.goReview();
		assertEquals("Would you review this game on Google Play?", message(shown("Review")));
		// The review hit is recorded only on the positive click, not when the dialog is shown.
		assertFalse(tracker.hits.contains("/special_review/a/1.0"));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW + " market://details?id=jp.valdefen.slingshot", nextStarted());
		assertTrue(tracker.hits.contains("/special_review/a/1.0"));

		AppHelper.goDeveloperSite();
		shown("More games");
		// Unlike the review hit, the more-games hit is recorded as soon as the dialog is shown.
		assertTrue(tracker.hits.contains("/more_games/a/1.0"));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW + " https://developer.example/", nextStarted());

		AppHelper.goGooglePlayKTB();
		click(shown("KTB News"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW + " market://details?id=jp.valdefen.ktbnews", nextStarted());

		// These calls start their intents at once, with no dialog.
		AppHelper.GoGooglePlayMyself();
		assertEquals(Intent.ACTION_VIEW + " https://developer.example/", nextStarted());
		AppHelper.openURL("https://news.example/");
		assertEquals(Intent.ACTION_VIEW + " https://news.example/", nextStarted());
		AppHelper.BootBrowserIntent("https://shop.example/");
		assertEquals(Intent.ACTION_VIEW + " https://shop.example/", nextStarted());
		AppHelper.OpenLocationSetting();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS + " null", nextStarted());
	}

	@Test
	public void quitDialogOpensOnceUntilClosedAndQuitKills() {
		launch();
		AppHelper.quit();
		AlertDialog first = shown("Quit Slingshot");
		AppHelper.quit();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A second quit while the first dialog is open adds no new dialog.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		click(first, AlertDialog.BUTTON_NEGATIVE);
		AppHelper.quit();
		click(shown("Quit Slingshot"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Confirming quit also resets the opened flag.
		assertFalse(AppHelper.isQuitDialogOpened);
	}

	@Test
	public void invitationCodeIsCopiedOrMailed() {
		launch();
		AppHelper.ShowInvitationCodeView("Invite", "Share your code", "ABC123");
		AlertDialog d = shown("Invite");
		// The neutral button copies the code to the clipboard and shows a toast.
		click(d, AlertDialog.BUTTON_NEUTRAL);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText());
		assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

		AppHelper.ShowInvitationCodeView("Invite", "Share your code", "ABC123");
		click(shown("Invite"), AlertDialog.BUTTON_POSITIVE);
		// The positive button starts a chooser, and the mail intent sits inside it under
		// EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Invitation code", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("My invitation code: ABC123", mail.getStringExtra(Intent.EXTRA_TEXT));

		AppHelper.ShowInvitationCodeView("Invite", "Share your code", "ABC123");
		// Back closes the dialog; the next call must then show a new dialog, which the different
		// message proves.
		shown("Invite").onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AppHelper.ShowInvitationCodeView("Invite", "Back key closed the last one", "ABC123");
		assertEquals("Back key closed the last one", message(shown("Invite")));
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
	}
}
