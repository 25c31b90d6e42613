package welletix.com.myselftapeapp.Utility.InAppPurchases;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ticket pack bought in the app store. Built from the purchase data JSON and its signature that
 * the billing service hands back with a paid answer, and kept in SettingsSingleton's purchase list
 * as Gson JSON, so the fields are plain values.
 */
public class Purchase {

    private String mOrderId;
    private String mSku;
    private long mPurchaseTime;
    private int mPurchaseState;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    /**
     * Reads orderId, productId, purchaseTime, purchaseState and purchaseToken from the purchase
     * data. Throws JSONException when the text is not a JSON object; missing keys give empty
     * strings and zeros.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOrderId = json.optString("orderId");
        mSku = json.optString("productId");
        mPurchaseTime = json.optLong("purchaseTime");
        mPurchaseState = json.optInt("purchaseState");
        mToken = json.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getOrderId() { return mOrderId; }

    // The product id of the ticket pack, e.g. "tickets_5".
    public String getSku() { return mSku; }

    // 0 purchased, 1 canceled, 2 refunded.
    public int getPurchaseState() { return mPurchaseState; }

    public String getToken() { return mToken; }

    @Override
    public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
