/*
 * Builds the options menu the way the framework does and checks its single item. Outside shop mode
 * the item is quit app, and it sends ApplicationTerminate to the game. In shop mode it becomes
 * purchased history and sends nothing.
 */
package jp.valdefen.slingshot;

import static org.junit.Assert.*;

import android.view.Menu;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class OptionsMenuTest extends AppTestBase {
	/**
	 * Prepare runs after create, as the framework does, so the menu is in its final state for the
	 * current mode.
	 */
	private Menu openMenu() {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void quitItemSendsApplicationTerminate() {
		launch();
		Menu menu = openMenu();
		assertEquals(1, menu.size());
		assertEquals("quit app", menu.getItem(0).getTitle());
		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		// lastSent gives object.method followed by the message; here the message is empty, hence
		// the trailing space.
		assertEquals("PlayerStatus.ApplicationTerminate ", lastSent());
	}

	@Test
	public void inShopModeTheItemIsPurchasedHistoryAndSendsNothing() {
		launch();
		AppHelper.setShopMode(true);
		Menu menu = openMenu();
		assertEquals("purchased history", menu.getItem(0).getTitle());
		activity.onOptionsItemSelected(menu.getItem(0));
		assertTrue(UnityPlayer.sent.isEmpty());
	}
}
