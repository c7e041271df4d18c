/*
 * Stand-in for the Play Store's billing service, which these machines lack. Under Robolectric,
 * robolectric.properties registers ShadowBuilder, so BillingClient.newBuilder(..).build() gives a
 * PlayStore. Only the members that BillingManager calls do anything; the rest throw. It sells
 * nothing by itself: a launched purchase flow is cancelled, unless a test's own call completes a
 * purchase or sets the next launch's answer. The products it holds are in catalogue.json beside it.
 */
package playstore;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayStore extends BillingClient {
    /** Purchases made and not consumed yet, pending ones included. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static PurchasesUpdatedListener purchasesListener;
    private static boolean unavailable;
    private static int nextLaunchCode;
    private static int purchaseCount;

    /** Forgets the purchases and every test setting. */
    public static void reset() {
        owned.clear();
        purchasesListener = null;
        unavailable = false;
        nextLaunchCode = BillingResponseCode.OK;
    }

    /** While set, startConnection answers BILLING_UNAVAILABLE. */
    public static void setUnavailable(boolean value) {
        unavailable = value;
    }

    /** The next launchBillingFlow answers this code instead of launching the flow. */
    public static void answerNextLaunchWith(int responseCode) {
        nextLaunchCode = responseCode;
    }

    /**
     * A purchase of the product made in the store, unacknowledged, pending or purchased: it is
     * owned until consumed, and reported to the app's purchases listener when there is one.
     */
    public static void purchase(String sku, boolean pending) {
        try {
            Purchase purchase = new Purchase(new JSONObject()
                    .put("productId", sku)
                    .put("purchaseToken", "token-" + ++purchaseCount)
                    .put("purchaseState", pending ? 4 : 0)
                    .put("acknowledged", false)
                    .toString(), "");
            owned.add(purchase);
            if (purchasesListener != null) {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                        Collections.singletonList(purchase));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<Purchase> owned() {
        return new ArrayList<>(owned);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static JSONArray catalogue() throws IOException, JSONException {
        try (InputStream in = PlayStore.class.getResourceAsStream("catalogue.json")) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Answers inside the call, where the Play Billing Library answers later, once its service
        // connection is set up.
        listener.onBillingSetupFinished(result(unavailable
                ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.OK));
    }

    /**
     * Does nothing, where the library's endConnection releases the connection to the billing
     * service.
     */
    @Override
    public void endConnection() {
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        try {
            JSONArray catalogue = catalogue();
            for (String sku : params.getSkusList()) {
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject product = catalogue.getJSONObject(i);
                    if (sku.equals(product.getString("productId"))
                            && params.getSkuType().equals(product.getString("type"))) {
                        found.add(new SkuDetails(product.toString()));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        // Answers OK inside the call, even with an empty list, where the library calls back
        // asynchronously.
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    /** Unpaid: the flow is cancelled and nothing is bought. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = nextLaunchCode;
        nextLaunchCode = BillingResponseCode.OK;
        if (code == BillingResponseCode.OK) {
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        }
        return result(code);
    }

    /**
     * skuType is ignored and every owned purchase is returned, where the library returns only
     * purchases of that type.
     */
    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned());
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        boolean wasOwned = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(token));
        listener.onConsumeResponse(result(wasOwned
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token);
    }

    @Override
    public int getConnectionState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
            PriceChangeConfirmationListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReady() {
        throw new UnsupportedOperationException();
    }

    /** Makes BillingClient.Builder build a PlayStore that reports to the builder's listener. */
    @Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
    public static class ShadowBuilder {
        @RealObject
        private BillingClient.Builder builder;

        @Implementation
        protected BillingClient.Builder enablePendingPurchases() {
            return builder;
        }

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            purchasesListener = listener;
            return builder;
        }

        /**
         * Returns a PlayStore without the library's checks: the real build() throws when no
         * listener was set or pending purchases were not enabled.
         */
        @Implementation
        protected BillingClient build() {
            return new PlayStore();
        }
    }
}
