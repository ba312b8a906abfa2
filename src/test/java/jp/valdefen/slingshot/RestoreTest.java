/*
 * Puts the gem5 purchase into ValdefenDepositHelper's undeposited list, runs
 * restoreInventory(true) and accepts the recovery dialog. On success the game is told buyItem with
 * the item id, a toast and a dialog confirm it, the server stores the purchase JSON and the list
 * empties. With the server down the purchase is kept. A Play-owned purchase that fails
 * verification is not offered.
 */
package jp.valdefen.slingshot;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.iab.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RestoreTest extends AppTestBase {
	/**
	 * Returns the helper so each test can check what is still undeposited after the restore.
	 */
	private ValdefenDepositHelper keepUndeposited() throws Exception {
		launch();
		ValdefenDepositHelper deposits = new ValdefenDepositHelper(activity);
		deposits.addUndepositedPurchase(new Purchase(PurchaseTest.GEM5_PURCHASE, "c2lnbmF0dXJl"));
		activity.restoreInventory(true);
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("5 Gems was bought but not received yet. Recover it?", message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		return deposits;
	}

	@Test
	public void undepositedPurchaseIsDeposited() throws Exception {
		ValdefenDepositHelper deposits = keepUndeposited();
		waitFor(() -> !UnityPlayer.sent.isEmpty());
		// The first message tells the game to grant the gem5 item, carrying its id.
		assertArrayEquals(new String[]{"ShopReceiver", "buyItem", AppConsts.ITEM_ID_GEM5}, UnityPlayer.sent.get(0));
		assertEquals("You received 5 Gems.", ShadowToast.getTextOfLatestToast());
		assertEquals("You received 5 Gems.", message(dialog()));
		assertEquals(PurchaseTest.GEM5_PURCHASE, server.deposited.get(0));
		// A deposited purchase is removed from the undeposited list.
		assertTrue(deposits.getUndepositedPurchase().isEmpty());
	}

	@Test
	public void failingServerGivesTheNetworkErrorAfterRetriesAndKeepsThePurchase() throws Exception {
		stopGameServer();
		ValdefenDepositHelper deposits = keepUndeposited();
		waitFor(() -> !UnityPlayer.sent.isEmpty());
		assertEquals("A network error occurred. Please try again later.", message(dialog()));
		// The purchase stays in the list after the failure, so a later restore can still deposit
		// it.
		assertEquals(1, deposits.getUndepositedPurchase().size());
	}

	@Test
	public void withOnlyAnUnverifiedPlayPurchaseThereIsNothingToRestore() {
		launch();
		// Play owns the purchase, but its signature does not verify, so there is nothing to
		// recover.
		store.own(PurchaseTest.GEM5_PURCHASE, "c2lnbmF0dXJl");
		activity.restoreInventory(true);
		waitFor(() -> !UnityPlayer.sent.isEmpty());
		assertEquals("There is no purchased item to recover.", message(dialog()));
	}
}
