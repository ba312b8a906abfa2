/*
 * Reads productId and title from one JSON entry of a details list. Missing fields become empty
 * values, and invalid JSON throws.
 */
package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** An item's details as Google Play lists them. */
public class SkuDetails {
	private final String sku;
	private final String title;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		title = o.optString("title");
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}
}
