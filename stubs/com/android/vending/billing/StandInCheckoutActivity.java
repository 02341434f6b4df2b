// Stand-in for the Google Play Store's checkout screen, started through the BUY_INTENT that
// StandInBillingService hands out. It shows nothing: it finishes at once with the checkout's outcome
// (unpaid: cancelled, no purchase; paid, tests only: RESULT_OK with the purchase data), which Android
// delivers to the buying activity's onActivityResult.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInCheckoutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent outcome = StandInBillingService.checkout(
                request.getStringExtra(StandInBillingService.EXTRA_PACKAGE),
                request.getStringExtra(StandInBillingService.EXTRA_SKU),
                request.getStringExtra(StandInBillingService.EXTRA_TYPE),
                request.getStringExtra(StandInBillingService.EXTRA_PAYLOAD));
        setResult(outcome.getIntExtra("RESPONSE_CODE", StandInBillingService.RESULT_USER_CANCELED) == StandInBillingService.RESULT_OK
                ? RESULT_OK : RESULT_CANCELED, outcome);
        finish();
    }
}
