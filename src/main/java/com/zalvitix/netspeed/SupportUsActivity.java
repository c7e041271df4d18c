/*
 * Loads the pay-what-you-want options when the screen is created and lets the user buy one.
 * onCreate stores the shared BillingManager and calls loadPwywOptions. Once billing is connected,
 * that method queries the options and adds one price button per option, then swaps the progress
 * view for the payment container. Any connection, query or response failure swaps the progress
 * view for the error view instead. Tapping a button calls startPurchase, which waits for a
 * connection again before it launches the purchase flow.
 */
package com.zalvitix.netspeed;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.BillingManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Screen offering pay-what-you-want options: it loads the options through BillingManager and starts
 * a purchase when one is tapped.
 */
public class SupportUsActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before loadPwywOptions runs; both billing paths use it without a null
     * check.
     */
    BillingManager billing;

    private void startPurchase(SkuDetails details) {
        billing.whenConnected(new BillingManager.ConnectionListener() {
            @Override
            public void onConnected() {
                Log.d("BILLING", details.getSku());
                Log.d("BILLING", details.getTitle());
                Log.d("BILLING", details.getDescription());
                Log.d("BILLING", details.getType());
                Log.d("BILLING", details.getPrice());

                // The flow opens on top of this activity, and the returned code alone decides
                // whether a toast appears.
                int responseCode = billing.launchPurchaseFlow(SupportUsActivity.this, details);
                // Any code but OK shows a toast; ITEM_ALREADY_OWNED gets its own message and every
                // other failure gets the generic one.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    Toast.makeText(
                        SupportUsActivity.this,
                        responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ?
                            R.string.error_item_already_owned :
                            R.string.something_went_wrong,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onConnectionFailed() {
                Log.e("BILLING", "Connection error");
            }
        });
    }

    private void loadPwywOptions() {
        billing.whenConnected(new BillingManager.ConnectionListener() {
            @Override
            public void onConnected() {
                boolean result = billing.querySkuDetails(new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // This onConnectionFailed call resolves to the enclosing
                        // ConnectionListener's method, so a non-OK response shows the same error
                        // view as a failed connection.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            onConnectionFailed();
                            return;
                        }

                        ViewGroup pwywOptionsContainer = findViewById(R.id.pwyw_options_container);

                        // An empty list still reveals the payment container, just with no buttons
                        // in it.
                        for (SkuDetails details : skuDetailsList) {
                            // Passing the container with attachToRoot false gives the option
                            // proper layout params, but it is added only by the explicit addView
                            // below.
                            View option = getLayoutInflater().inflate(R.layout.view_pwyw_option, pwywOptionsContainer, false);
                            Button price = option.findViewById(R.id.pwyw_option_price);
                            price.setText(details.getPrice());
                            // Each listener captures that iteration's details, so each button buys
                            // its own option.
                            price.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startPurchase(details);
                                }
                            });

                            pwywOptionsContainer.addView(option);
                        }

                        // These run only after every option is added, so the payment area never
                        // shows half-built.
                        findViewById(R.id.progress).setVisibility(View.GONE);
                        findViewById(R.id.payment_container).setVisibility(View.VISIBLE);
                    }
                });

                // A false return means the query did not start, which leads to the same error view
                // as a connection failure.
                if (!result) {
                    onConnectionFailed();
                }
            }

            @Override
            public void onConnectionFailed() {
                Log.e("BILLING", "Connection error");

                findViewById(R.id.progress).setVisibility(View.GONE);
                findViewById(R.id.error).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_us);

        billing = BillingManager.getInstance(this);

        loadPwywOptions();
    }
}
