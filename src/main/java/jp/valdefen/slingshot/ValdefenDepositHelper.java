/*
 * Talks to the server's /colo endpoints on background threads and posts every result to the main
 * thread through handler. prepareDepositAsync sends a product id and gets back an item id and a
 * payload. postDepositAsync sends a purchase's raw JSON and signature and gets back a status code.
 * addUndepositedPurchase keeps purchases in the undeposited_purchase preferences, keyed by
 * purchase token, until a post returns status 1 or 2; getUndepositedPurchase rebuilds them as
 * Purchase objects.
 */
package jp.valdefen.slingshot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import jp.valdefen.iab.Purchase;

import org.json.JSONObject;

/**
 * The game server's deposit ("colo") API: prepare gives the item to buy and its developer payload,
 * post hands a purchase over. Purchases not yet deposited are kept on the device until the server
 * has taken them. Results come back on the main thread.
 */
public class ValdefenDepositHelper {
	private static final String TAG = "ValdefenDepositHelper";
	private static final String PREFS_UNDEPOSITED = "undeposited_purchase";
	// Status codes of a post
	public static final int STATUS_DEPOSITED = 1;
	public static final int STATUS_ALREADY_CANCELLED = 2;

	public interface PrepareDepositFinishedListener {
		void onPrepareDepositFinished(PrepareResult result);
	}

	public interface PostDepositFinishedListener {
		void onPostDepositFinished(PostDepositResult result);
	}

	public static class PrepareResult {
		private boolean success;
		private String itemId;
		private String payload;

		public boolean getSuccess() {
			return success;
		}

		public String getItemId() {
			return itemId;
		}

		public String getPayload() {
			return payload;
		}

		/**
		 * The error texts are fixed resources, so the result carries no detail of which failure
		 * happened.
		 */
		public int getErrorTitle() {
			return R.string.network_error;
		}

		public int getErrorMessage() {
			return R.string.network_error_occurred;
		}
	}

	public static class PostDepositResult {
		private boolean success;
		/**
		 * Starts at -1, so a request that never got an answer can never read as status 1 or 2.
		 */
		private int statusCode = -1;
		private final Purchase purchase;

		PostDepositResult(Purchase purchase) {
			this.purchase = purchase;
		}

		public boolean getSuccess() {
			return success;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public boolean isValidStatusCode() {
			return statusCode == STATUS_DEPOSITED;
		}

		public boolean isAlreadyCancelled() {
			return statusCode == STATUS_ALREADY_CANCELLED;
		}

		public String getPurchasedSku() {
			return purchase.getSku();
		}

		public Purchase getPurchase() {
			return purchase;
		}
	}

	private final SharedPreferences undeposited;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ValdefenDepositHelper(Activity activity) {
		undeposited = activity.getSharedPreferences(PREFS_UNDEPOSITED, Context.MODE_PRIVATE);
	}

	public void prepareDepositAsync(final String productId, final PrepareDepositFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final PrepareResult result = new PrepareResult();
				try {
					// The product id is URL-encoded into the form body. Any network, HTTP or JSON
					// failure lands in the catch, which leaves success false and the fields null.
					JSONObject answer = new JSONObject(HttpHelper.request("/colo/prepare", "product_id=" + URLEncoder.encode(productId, "UTF-8")));
					result.itemId = answer.getString("item_id");
					result.payload = answer.getString("payload");
					result.success = true;
				} catch (Exception e) {
					Log.e(TAG, "prepare failed: " + e);
				}
				// The listener is called in every case, and always on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPrepareDepositFinished(result);
					}
				});
			}
		}).start();
	}

	public void postDepositAsync(final Purchase purchase, final PostDepositFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final PostDepositResult result = new PostDepositResult(purchase);
				try {
					JSONObject answer = new JSONObject(HttpHelper.request("/colo/deposit",
							"purchase_data=" + URLEncoder.encode(purchase.getOriginalJson(), "UTF-8")
							+ "&signature=" + URLEncoder.encode(purchase.getSignature(), "UTF-8")));
					result.statusCode = answer.getInt("status_code");
					// success means only that the server answered with a status_code; whether the
					// deposit counted is told by that code.
					result.success = true;
					// Only statuses 1 and 2 remove the kept copy; any other status, or an
					// exception, leaves it stored.
					if (result.isValidStatusCode() || result.isAlreadyCancelled()) {
						// commit runs on this worker thread, so the removal is written before the
						// listener is posted.
						undeposited.edit().remove(purchase.getToken()).commit();
					}
				} catch (Exception e) {
					Log.e(TAG, "post failed: " + e);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPostDepositFinished(result);
					}
				});
			}
		}).start();
	}

	public void addUndepositedPurchase(Purchase purchase) {
		try {
			// Stored as a small JSON object holding the raw data and the signature, so the exact
			// signed text can be posted again.
			String kept = new JSONObject().put("data", purchase.getOriginalJson()).put("signature", purchase.getSignature()).toString();
			// Keyed by purchase token, so adding the same purchase twice keeps one entry, and a
			// successful post removes exactly that entry.
			undeposited.edit().putString(purchase.getToken(), kept).commit();
		} catch (Exception e) {
			Log.e(TAG, "cannot keep " + purchase + ": " + e);
		}
	}

	public ArrayList<Purchase> getUndepositedPurchase() {
		ArrayList<Purchase> list = new ArrayList<Purchase>();
		// The order of getAll is not defined, so the order of the list is not defined either.
		for (Object kept : undeposited.getAll().values()) {
			try {
				// An entry that is not in this JSON shape is logged and skipped, and it stays in
				// storage.
				JSONObject o = new JSONObject((String) kept);
				list.add(new Purchase(o.getString("data"), o.getString("signature")));
			} catch (Exception e) {
				Log.e(TAG, "unreadable undeposited purchase: " + e);
			}
		}
		return list;
	}
}
