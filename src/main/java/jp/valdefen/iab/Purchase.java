/*
 * Parses Google Play's purchase JSON once in the constructor. It keeps the raw text and the
 * signature for verification and for posting to the server.
 */
package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase: Google Play's purchase data (JSON) and its signature. */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String developerPayload;
	private final String token;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		// Invalid JSON throws JSONException; a missing field does not, because optString returns
		// an empty value for an absent key.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// The unparsed text is kept because a signature check needs the exact text that was
		// signed.
		originalJson = jsonPurchaseInfo;
		this.signature = signature;
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
