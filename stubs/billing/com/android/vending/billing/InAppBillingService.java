/*
 * Stand-in for the app store's in-app billing service. There is no store here: every purchase
 * request is answered unpaid (user canceled) by BillingActivity. It has no switch to paid; only
 * test code can hand a paid answer back to the app, by building the result Intent itself.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

/**
 * The app asks for a product with getBuyIntent and starts the returned Intent for a result. The
 * answer comes back in the result Intent under the keys below: RESPONSE_CODE, and for a paid answer
 * (RESULT_OK with BILLING_RESPONSE_RESULT_OK) also INAPP_PURCHASE_DATA, a JSON object with orderId,
 * productId, purchaseToken, purchaseTime and purchaseState (0 purchased), and INAPP_DATA_SIGNATURE.
 */
public class InAppBillingService {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    static final String EXTRA_SKU = "SKU";
    static final String EXTRA_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

    private InAppBillingService() {
    }

    public static Intent getBuyIntent(Context context, String sku, String developerPayload) {
        Intent intent = new Intent(context, BillingActivity.class);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        return intent;
    }
}
