/*
 * Starts a purchase of the 5-gem item, accepts the terms dialog and then ends the flow three ways.
 * The buyer can cancel at Google Play, the signature can fail to verify, or the server prepare
 * step can fail. Every ending sends ShopReceiver.buyItem with an empty message to the game, and
 * the last two also show an error dialog.
 */
package jp.valdefen.slingshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.iab.IabHelper;

import org.junit.Test;

public class PurchaseTest extends AppTestBase {
	/**
	 * Purchase JSON in the form Google Play returns it; RestoreTest reuses it with the same
	 * signature.
	 */
	static final String GEM5_PURCHASE = "{\"orderId\":\"o1\",\"productId\":\"" + AppConsts.ITEM_ID_GEM5
			+ "\",\"purchaseState\":0,\"developerPayload\":\"p1\",\"purchaseToken\":\"t1\"}";

	/**
	 * Launches, asks to buy the gem5 item, waits for the terms dialog, checks its text and accepts
	 * it.
	 */
	private void acceptTerms() {
		launch();
		activity.inappbillingStart(AppConsts.ITEM_ID_GEM5);
		waitFor(() -> dialog() != null);
		assertEquals("Buy 5 Gems? Please read the terms first.", message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void cancelledAtGooglePlayEndsBilling() {
		acceptTerms();
		// The last billing call must be getBuyIntent for gem5 followed by a payload, which happens
		// after the server's /colo/prepare.
		waitFor(() -> !store.calls.isEmpty() && store.calls.get(store.calls.size() - 1).startsWith("getBuyIntent " + AppConsts.ITEM_ID_GEM5 + " "));
		assertTrue(server.requests.contains("/colo/prepare"));
		// Closing the buy screen without a purchase ends billing with an empty buyItem message.
		store.finishBuyScreen(activity);
		assertEquals("ShopReceiver.buyItem ", lastSent());
	}

	@Test
	public void purchaseThatDoesNotVerifyGivesThePurchaseError() {
		acceptTerms();
		waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		Intent bought = new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, GEM5_PURCHASE)
				.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "c2lnbmF0dXJl");
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, bought);
		// The signature does not verify, so the purchase is rejected with the purchase error.
		assertEquals("The purchase failed.", message(dialog()));
		assertEquals("ShopReceiver.buyItem ", lastSent());
	}

	@Test
	public void failedPrepareGivesTheNetworkError() {
		// With the game server down before launch, /colo/prepare fails and the network error is
		// shown instead of the buy screen.
		stopGameServer();
		acceptTerms();
		waitFor(() -> !UnityPlayer.sent.isEmpty());
		assertEquals("A network error occurred. Please try again later.", message(dialog()));
		assertEquals("ShopReceiver.buyItem ", lastSent());
	}
}
