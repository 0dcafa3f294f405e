/*
 * Holds billing state that MainActivity reads: the client, a state code, and the professional
 * flag. The client is created and connected once, on the first check. Every check then queries the
 * purchases again, but only while the client reports ready. attach() must be called first, because
 * the client is built with the stored activity.
 */
package com.calletor.camera.jkpmirrorcamera.controller;

import com.calletor.camera.jkpmirrorcamera.activity.MainActivity;
import com.calletor.camera.jkpmirrorcamera.billing.BillingClient;

/**
 * Keeps what the billing client says is owned. state 4 means the professional item is owned.
 */
public class BillingController {
    public static final int STATE_NOT_OWNED = 0;
    public static final int STATE_PROFESSIONAL_OWNED = 4;

    public BillingClient billingClient;
    public int state = STATE_NOT_OWNED;
    public boolean gotProfessionalFlag = false;
    public boolean gotPurchaseFlag = false;
    MainActivity activity;

    public void attach(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the billing client once, then queries the purchases.
     */
    public void checkBillingService() {
        // Later calls reuse the same client and only query again.
        if (billingClient == null) {
            billingClient = new BillingClient(activity);
            billingClient.startConnection();
        }
        queryPurchases();
    }

    /**
     * Without a ready client the last answer is kept.
     */
    public void queryPurchases() {
        // A not-ready client leaves state and gotProfessionalFlag unchanged, including right after
        // the first connect.
        if (billingClient == null || !billingClient.isReady())
            return;

        gotProfessionalFlag = billingClient.queryPurchases().contains(BillingClient.ITEM_PROFESSIONAL);
        // State is recomputed only from the professional item.
        state = gotProfessionalFlag ? STATE_PROFESSIONAL_OWNED : STATE_NOT_OWNED;
    }
}
