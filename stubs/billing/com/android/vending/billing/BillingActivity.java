/*
 * Stand-in for the app store's purchase screen. It always answers unpaid: it finishes at once with
 * RESULT_CANCELED and RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED, and never hands back
 * purchase data.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BillingActivity extends Activity {

    private static final String TAG = "BillingStandIn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "no app store here, purchase of " + getIntent().getStringExtra(InAppBillingService.EXTRA_SKU) + " not paid");

        Intent data = new Intent();
        data.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
