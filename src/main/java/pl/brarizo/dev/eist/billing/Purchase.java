/*
 * Parses one purchase from the store's JSON: productId is required, so JSON without it throws
 * JSONException, while a missing developerPayload becomes an empty string.
 */
package pl.brarizo.dev.eist.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the store describes it in JSON. */
public class Purchase {

    private final String sku;
    private final String developerPayload;

    public Purchase(String json) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        sku = purchase.getString("productId");
        developerPayload = purchase.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
