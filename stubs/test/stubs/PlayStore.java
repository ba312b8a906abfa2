/*
 * An in-process billing service bound through Robolectric that owns only purchases given by own(),
 * with a buy screen that always ends cancelled.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service (stubs/). It answers unpaid: it owns no purchase
 * unless a test's own call to own() gives it one, and its buy screen comes back cancelled. install
 * registers it with Robolectric as an installed Play Store would be.
 */
public class PlayStore extends IInAppBillingService.Stub {
	private final Application app;
	private final ArrayList<String> ownedData = new ArrayList<String>();
	private final ArrayList<String> ownedSignatures = new ArrayList<String>();
	public final ArrayList<String> calls = new ArrayList<String>();

	private PlayStore(Application app) {
		this.app = app;
	}

	public static PlayStore install(Application app) {
		PlayStore store = new PlayStore(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	/** A test's own call: the store now owns this purchase. */
	public void own(String purchaseData, String signature) {
		ownedData.add(purchaseData);
		ownedSignatures.add(signature);
	}

	/** The buy screen that the activity started comes back cancelled: nothing is paid here. */
	public void finishBuyScreen(Activity activity) {
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		calls.add("isBillingSupported");
		// Only API version 3 in-app billing gets 0 here, while Play's service also supports
		// subscriptions.
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			try {
				// Details carry only productId and title, without the price and type that Play's
				// details include.
				details.add(new JSONObject().put("productId", sku).put("title", sku).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle b = answer(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		calls.add("getBuyIntent " + sku + " " + developerPayload);
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle b = answer(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = answer(0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (int i = 0; i < ownedData.size(); i++) {
			if (ownedData.get(i).contains("\"" + purchaseToken + "\"")) {
				ownedData.remove(i);
				ownedSignatures.remove(i);
				return 0;
			}
		}
		return 8;
	}

	private static Bundle answer(int responseCode) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", responseCode);
		return b;
	}
}
