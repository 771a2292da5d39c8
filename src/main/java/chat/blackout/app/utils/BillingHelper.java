/*
 * Creates one c for an activity and handler, then forwards product lookups and purchase requests
 * to it unchanged.
 */
package chat.blackout.app.utils;

import android.app.Activity;

import com.a.a.a.a.c;
import com.a.a.a.a.h;

/**
 * Holds the billing client for an activity; binding and release are left to the activity.
 */
public class BillingHelper {
    public final c billingClient;

    public BillingHelper(Activity activity, c.b_2 handler) {
        billingClient = new c(activity, handler);
    }

    /**
     * The product's details (title, price text), or null when unknown.
     */
    public h getProductDetails(String productId) {
        return billingClient.getPurchaseListingDetails(productId);
    }

    public void purchaseItem(Activity activity, String productId) {
        // The purchase starts from the given activity, which need not be the one passed to the
        // constructor.
        billingClient.purchase(activity, productId);
    }
}
