/*
 * Wraps a single Play Billing client for in-app purchases, shared app-wide through getInstance.
 * whenConnected opens the connection on demand, and the connected flag it sets gates
 * querySkuDetails and launchPurchaseFlow, which refuse to act until a setup has succeeded.
 * Purchase results from a launched flow reach onPurchasesUpdated, and restorePurchases queries
 * owned purchases; both feed each purchase to handlePurchase. handlePurchase consumes completed,
 * unacknowledged purchases and shows a success toast on the main thread.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalvitix.netspeed.R;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {

    /**
     * Receives onConnected or onConnectionFailed for each setup result reported by the billing
     * client.
     */
    public interface ConnectionListener {
        void onConnected();
        void onConnectionFailed();
    }

    /**
     * Created on the first getInstance call; the context passed to later calls is ignored.
     */
    private static BillingManager instance;

    private final Context context;
    private final BillingClient billingClient;

    /**
     * Set true by a successful setup and false by the disconnect callback. It is read by
     * whenConnected, querySkuDetails and launchPurchaseFlow.
     */
    private boolean connected = false;

    private BillingManager(Context context) {
        this.context = context;
        // setListener routes every purchase update, including those from launchPurchaseFlow, to
        // onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this::onPurchasesUpdated)
                .build();
    }

    public static BillingManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the long-lived singleton does not hold on to an
            // Activity.
            instance = new BillingManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * startConnection is asynchronous; the outcome arrives later in onBillingSetupFinished.
     */
    private void connect(ConnectionListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                markDisconnected();
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                notifyListener(billingResult, listener);
            }
        });
    }

    private void markDisconnected() {
        connected = false;
    }

    /**
     * A non-OK result does not clear connected, so if an earlier setup succeeded, the listener
     * still gets onConnected.
     */
    private void notifyListener(@NonNull BillingResult billingResult, ConnectionListener listener) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            connected = true;
        }

        if (connected) {
            listener.onConnected();
        } else {
            listener.onConnectionFailed();
        }
    }

    /**
     * Calls back synchronously when already connected; otherwise the callback comes later, after
     * setup finishes.
     */
    public void whenConnected(ConnectionListener listener) {
        if (connected) {
            listener.onConnected();
        } else {
            connect(listener);
        }
    }

    public void endConnection() {
        billingClient.endConnection();
    }

    /**
     * Returns false without querying when not connected. true only means the query started, and
     * the product details arrive later in listener.
     */
    public boolean querySkuDetails(SkuDetailsResponseListener listener) {
        if (!connected) {
            return false;
        }

        List<String> skuList = new ArrayList<>();
        final String SKU_PREFIX = "pwyw.option";
        // The ids are the prefix plus a digit: pwyw.option1, 3, 5, 6 and 7.
        skuList.add(SKU_PREFIX + "1");
        skuList.add(SKU_PREFIX + "3");
        skuList.add(SKU_PREFIX + "5");
        skuList.add(SKU_PREFIX + "6");
        skuList.add(SKU_PREFIX + "7");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), listener);
        return true;
    }

    /**
     * Connects if needed, then hands each owned in-app purchase to handlePurchase. A non-OK query
     * result is ignored, and a failed connection is only logged.
     */
    public void restorePurchases() {
        whenConnected(new ConnectionListener() {
            @Override
            public void onConnected() {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                            @NonNull List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase);
                            }
                        }
                    }
                });
            }

            @Override
            public void onConnectionFailed() {
                Log.d("BILLING", "Connection failed");
            }
        });
    }

    /**
     * Returns SERVICE_DISCONNECTED without launching when not connected, and otherwise the launch
     * response code. The purchase outcome arrives later through onPurchasesUpdated.
     */
    public int launchPurchaseFlow(Activity activity, SkuDetails skuDetails) {
        if (!connected) {
            return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // This is only the immediate launch code; the purchase itself is reported through
        // onPurchasesUpdated.
        return billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
    }

    /**
     * An OK result with a null list does not match the first branch and is logged as an error with
     * code OK.
     */
    private void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("BILLING", "User cancelled");
        } else {
            Log.d("BILLING", "Error: " + Integer.toString(billingResult.getResponseCode())
                    + " - " + billingResult.getDebugMessage());
        }
    }

    /**
     * Only purchases that are PURCHASED and not yet acknowledged are consumed, which lets the same
     * product be bought again. Acknowledged ones are skipped silently, and other states, such as
     * pending, are only logged.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState()
                == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.consumeAsync(consumeParams,
                        new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult,
                                    String outToken) {
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        Log.e("BILLING", "Consume purchase failed: "
                                                + Integer.toString(billingResult.getResponseCode())
                                                + " - " + billingResult.getDebugMessage()
                                                + " - " + outToken);
                                    } else {
                                        Log.d("BILLING", "Purchase successful: " + outToken);

                                        // Posting to the main looper lets the Toast be shown
                                        // regardless of the thread that runs this callback.
                                        runOnMainThread(() ->
                                                Toast.makeText(context,
                                                        R.string.purchase_successful,
                                                        Toast.LENGTH_LONG).show()
                                        );
                                    }
                            }
                        });
            }
        } else {
            Log.d("BILLING", "Purchase state: "
                    + Integer.toString(purchase.getPurchaseState())
                    + " "
                    + purchase.getPurchaseToken());
        }
    }

    /**
     * Creates a new Handler on each call; the runnable runs later on the main thread.
     */
    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
