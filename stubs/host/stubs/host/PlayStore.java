// Stand-in for the device's Play store billing service (the real client finds no store here): it connects, lists
// each product the app asks for (the n-th at n x $1.99 for n x 100 units, its description the units) and answers
// every purchase unpaid (the user did not pay: no purchase is returned, nothing is granted). Registered for every
// run in src/test/resources/robolectric.properties as a shadow of the client's builder.
package stubs.host;

import android.app.Activity;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class PlayStore extends BillingClient {
    protected final PurchasesUpdatedListener listener;

    protected PlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Builds the store for the listener the app sets. */
    @Implements(className = "com.android.billingclient.api.BillingClient$Builder", isInAndroidSdk = false)
    public static class Builder {
        @RealObject Object builder;
        protected PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return (BillingClient.Builder) builder;
        }

        @Implementation
        protected BillingClient build() {
            return new PlayStore(listener);
        }
    }

    protected static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Setup reports OK at once, inside this call, where the real client reports it later
        // through the listener once its service connects.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public boolean isReady() {
        // True even before startConnection and after endConnection, where the real client answers
        // false.
        return true;
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> products = new ArrayList<>();
        int n = 0;
        try {
            for (String sku : params.getSkusList()) {
                n++;
                products.add(new SkuDetails(String.format("{\"productId\":\"%s\",\"type\":\"inapp\",\"price\":\"$%.2f\","
                        + "\"price_amount_micros\":%d,\"price_currency_code\":\"USD\",\"title\":\"%s\",\"description\":\"%d\"}",
                        sku, n * 1.99, n * 1990000, sku, n * 100)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), products);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String type) {
        // Always an empty OK list, where the real client returns the purchases the user owns.
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), Collections.emptyList());
    }

    /** The user did not pay: the flow ends without a purchase. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        return result(BillingResponseCode.OK);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Any purchase token gets OK here with no store check, as in consumeAsync below; the real
        // client asks the store.
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    @Override
    public void endConnection() {}

    @Override
    public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) {}

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {}

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {}
}
