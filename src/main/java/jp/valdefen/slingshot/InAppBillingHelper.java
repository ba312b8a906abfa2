/*
 * Static holder for the billing helper, the Activity and the current product. setProductId stores
 * the id and looks up the product's display name through AppConsts, passing the Activity given to
 * init.
 */
package jp.valdefen.slingshot;

import android.app.Activity;

import jp.valdefen.iab.IabHelper;

/** The item being bought: its id, as the game gave it to inappbillingStart, and its display name. */
public class InAppBillingHelper {
	private static IabHelper billingHelper;
	private static Activity activity;
	private static String productId = "";
	public static String productName = "";

	public static void init(IabHelper helper, Activity ac) {
		billingHelper = helper;
		activity = ac;
	}

	public static void setProductId(String id) {
		productId = id;
		productName = AppConsts.getProductNameById(id, activity);
	}

	public static String getProductId() {
		return productId;
	}
}
