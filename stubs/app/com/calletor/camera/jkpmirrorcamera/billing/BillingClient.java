/*
 * Owned items sit in one static set shared by all instances and tests; purchase passes only after
 * startConnection and only for an item in that set.
 */
package com.calletor.camera.jkpmirrorcamera.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the app store's billing service, which is not rebuilt here. It answers unpaid:
 * nothing is owned and every purchase fails with a BillingResult. Only a test's own call to
 * setOwnedForTest marks an item owned; no start, setting or app class calls it.
 */
public class BillingClient {
    public static final String ITEM_PROFESSIONAL = "professional";
    public static final int RESULT_SERVICE_DISCONNECTED = -1;
    public static final int RESULT_UNPAID = 7;

    private static final Set<String> ownedItems = new HashSet<>();
    private boolean ready = false;

    public BillingClient(Context context) {
    }

    public static void setOwnedForTest(String itemId, boolean owned) {
        if (owned)
            ownedItems.add(itemId);
        else
            ownedItems.remove(itemId);
    }

    public void startConnection() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public List<String> queryPurchases() {
        return new ArrayList<>(ownedItems);
    }

    public void purchase(Activity activity, String itemId) throws CodedException {
        if (!ready)
            throw new CodedException(RESULT_SERVICE_DISCONNECTED, "The billing service is not connected.");
        if (!ownedItems.contains(itemId))
            throw new CodedException(RESULT_UNPAID, "The payment was not completed, so the upgrade was not bought.");
    }

    public void release() {
        ready = false;
    }
}
