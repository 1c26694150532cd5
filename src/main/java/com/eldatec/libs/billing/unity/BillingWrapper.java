package com.eldatec.libs.billing.unity;

import android.content.Intent;

/**
 * The older in-app billing bridge that took the purchase flow's activity results. Play Billing
 * (UnityPurchasesWrapper) needs none, so nothing sets the instance and BillingActivity drops such
 * results.
 */
public class BillingWrapper {
    public static BillingWrapper instance;

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
