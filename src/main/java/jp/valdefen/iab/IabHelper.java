/*
 * Wraps Google Play's billing v3 service. startSetup binds it and sets setupDone only when
 * isBillingSupported answers OK; until then every other call answers "not set up" with code 3.
 * queryInventoryAsync and consumeAsync make their remote calls on a new thread and post the result
 * to the main thread through handler. launchPurchaseFlow runs on the caller's thread and stores
 * the request code and listener, which handleActivityResult later reads and clears. Purchases from
 * the inventory and from the buy screen both pass verifyPurchase before a Purchase is built, and
 * dispose unbinds and drops the service, the setup flag and any pending listener.
 */
package jp.valdefen.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * The app's client of Google Play billing, API version 3, through the service that Google Play
 * binds as com.android.vending.billing.InAppBillingService.BIND. Results reach the listeners on the
 * main thread. A purchase is accepted only when its signature verifies against the base64 public
 * key given to the constructor.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * This billing API version is passed on every service call, and isBillingSupported is asked
	 * about this same version.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Setup, inventory and consume use this item type; launchPurchaseFlow takes its type from the
	 * caller instead.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Google Play's response codes used here, then this helper's own
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative, so IabResult can carry them next to Google Play's
	 * non-negative codes without overlap.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	// Keys of the service's bundles and of the buy screen's result
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final String signatureBase64;
	/**
	 * Bound to the main looper, so the listeners of the async calls run on the UI thread whichever
	 * thread produced the result.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog = false;
	/**
	 * volatile because the connection callback writes it on the main thread, while the worker
	 * threads of queryInventory and consumeAsync read it.
	 */
	private volatile boolean setupDone = false;
	/**
	 * Null until onServiceConnected, and null again after a disconnect or dispose.
	 */
	private volatile IInAppBillingService service;
	private ServiceConnection serviceConn;
	/**
	 * The request code and listener are kept between launchPurchaseFlow and handleActivityResult;
	 * a null listener means no purchase flow is waiting.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// bindService and getPackageName use the application context, not the one passed in.
		context = ctx.getApplicationContext();
		signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/** Binds Google Play's billing service and checks that it supports in-app billing v3. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The connection object is kept so that dispose can unbind this same instance.
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// asInterface turns the binder into the service proxy; a null proxy is treated as
				// billing unavailable just below.
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					// Any answer other than OK, e.g. 3, becomes a failed result that carries that
					// same code.
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 unavailable.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				// Only a successful check opens the other methods; on failure setupDone stays
				// false and they answer notSetUp.
				setupDone = result.isSuccess();
				logDebug("Setup finished. " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After the service drops, later calls answer notSetUp until startSetup runs
				// again.
				setupDone = false;
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// false means no service matched the intent. The listener then hears synchronously on this
		// thread, and no connection is kept for dispose to unbind.
		if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
			serviceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (serviceConn != null) {
			context.unbindService(serviceConn);
		}
		serviceConn = null;
		service = null;
		setupDone = false;
		// With the listener cleared, a late handleActivityResult returns false instead of calling
		// back.
		purchaseListener = null;
	}

	/** Lists the owned purchases whose signatures verify, and the details of their items. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The listener gets the inventory even on failure, holding whatever was collected
				// before the error.
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryInventory(inventory);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryInventory(Inventory inventory) throws RemoteException, JSONException {
		// Checked first, so the service field is not touched before setup has succeeded.
		if (!setupDone) {
			return notSetUp();
		}
		// A null token asks for the first page; each answer may carry a continuation token for the
		// next page.
		String token = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, token);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error querying owned items.");
			}
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The data and signature lists are parallel: entry i of one belongs to entry i of the
			// other.
			for (int i = 0; i < data.size(); i++) {
				// Entries that fail verification are logged and left out, so the inventory holds
				// only purchases whose signatures check.
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					Purchase p = new Purchase(data.get(i), signatures.get(i));
					// Keyed by sku, so a later purchase with the same productId replaces an
					// earlier one.
					inventory.purchaseMap.put(p.getSku(), p);
				} else {
					Log.w(TAG, "Purchase signature verification FAILED, not adding: " + data.get(i));
				}
			}
			token = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(token));

		// Details are fetched only for owned skus. With no purchases the service is not called
		// again, and the result is still OK.
		if (!inventory.purchaseMap.isEmpty()) {
			Bundle query = new Bundle();
			query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(inventory.purchaseMap.keySet()));
			Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = getResponseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error querying item details.");
			}
			for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
				SkuDetails d = new SkuDetails(json);
				inventory.skuMap.put(d.getSku(), d);
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** Gets Google Play's buy screen for sku and starts it; its result comes to handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			if (!setupDone) {
				result = notSetUp();
			} else {
				Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
				int response = getResponseCode(buy);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
					// Stored before the screen starts, because its result arrives only through
					// handleActivityResult with this code.
					purchaseRequestCode = requestCode;
					purchaseListener = listener;
					logDebug("Launching buy intent for " + sku);
					// The buy screen starts with an empty fill-in intent and no flag changes. The
					// method returns without calling the listener, which waits for
					// handleActivityResult.
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				result = new IabResult(response, "Unable to buy item.");
			}
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// Every failing path ends here. The stored listener is cleared so a stray activity result
		// is not taken for this flow, and the caller hears at once with no purchase.
		purchaseListener = null;
		listener.onIabPurchaseFinished(result, null);
	}

	/** Reads the buy screen's result; false when the result is not that of a purchase flow. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code must match and a listener must be waiting; otherwise the caller has to
		// handle the result itself.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the callback, so one buy screen's result is delivered at most once.
		purchaseListener = null;
		Purchase purchase = null;
		IabResult result;
		// Missing data counts as a bad response; otherwise the code is read from the extras, where
		// an absent code means OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		// Cancel is checked first, so a cancelled screen reports -1005 whatever the extras say.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// A failing result code with an OK response still fails as -1002, while a non-OK
			// response such as 7 is reported as it is.
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Purchase failed.");
		} else {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// The signed text is verified before it is parsed, so a purchase that fails the check
			// never reaches the listener as a success.
			if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished. " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes the purchase, so that its item can be bought again; 8 when it is not owned. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// Without setup the remote call is skipped and 3 is reported; otherwise the
					// service's own code is passed through unchanged.
					int response = setupDone ? service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken())
							: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
					result = new IabResult(response, "Consume of " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	private IabResult notSetUp() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
	}

	// Absent means OK, as Google Play leaves it out then
	private int getResponseCode(Bundle b) {
		// A null bundle yields a non-Number, so it maps to -1002 below rather than to OK.
		Object o = b == null ? "" : b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		// Any Number type is narrowed to int; a value of any other type counts as a bad response.
		return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
	}

	private boolean verifyPurchase(String purchaseData, String signature) {
		// When the key, the data or the signature is empty, nothing is checked and the purchase is
		// refused.
		if (TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The base64 key must decode to an X.509-encoded public key, as X509EncodedKeySpec
			// requires.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT))));
			// The signature covers the UTF-8 bytes of the purchase JSON exactly as received, so
			// that text must not be reformatted before this check.
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		// Debug lines appear only after enableDebugLogging(true); the warnings and errors above
		// are always logged.
		if (debugLog) {
			Log.d(TAG, msg);
		}
	}
}
