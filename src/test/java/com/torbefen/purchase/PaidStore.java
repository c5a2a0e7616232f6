package com.torbefen.purchase;

import android.app.Activity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import java.util.Collections;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import stubs.host.PlayStore;

/**
 * The Play store as a test sets it, in place of the host's unpaid store (its builder is shadowed): it lists the
 * products as the host's store does and answers every purchase paid.
 */
public class PaidStore extends PlayStore {
    PaidStore(PurchasesUpdatedListener listener) {
        super(listener);
    }

    /** Builds a PaidStore for the listener the app sets. */
    @Implements(className = "com.android.billingclient.api.BillingClient$Builder", isInAndroidSdk = false)
    public static class Builder extends PlayStore.Builder {
        @Implementation
        @Override
        protected BillingClient build() {
            return new PaidStore(listener);
        }
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.zzj().get(0).getSku();
        try {
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(new Purchase(
                    "{\"orderId\":\"GPA." + sku + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"paid-"
                    + sku + "\",\"acknowledged\":false}", "signature")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result(BillingResponseCode.OK);
    }
}
