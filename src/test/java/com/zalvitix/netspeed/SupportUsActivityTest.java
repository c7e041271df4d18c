/*
 * Drives SupportUsActivity under Robolectric against the PlayStore billing client: one price
 * button per option once products load, the error view when the store is unavailable, a cancelled
 * purchase flow that buys nothing, and a toast for each failed launch. setUp reuses
 * BillingManagerTest.resetBilling so every activity starts with a fresh BillingManager and store.
 * open builds the activity through resume and idles the main looper so connection and product
 * callbacks have run before any assert.
 */
package com.zalvitix.netspeed;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.core.BillingManagerTest;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import playstore.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class SupportUsActivityTest {
    private SupportUsActivity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        BillingManagerTest.resetBilling();
    }

    private void open() {
        activity = Robolectric.buildActivity(SupportUsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private ViewGroup options() {
        return activity.findViewById(R.id.pwyw_options_container);
    }

    /**
     * Clicks the first option button, the $1.00 one in the loaded order, and lets the resulting
     * callbacks run.
     */
    private void tapFirstPrice() {
        options().getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void showsOnePriceButtonPerOption() {
        open();

        // Expected labels in button order; they must match the prices that catalogue.json gives
        // the queried products.
        String[] prices = {"$1.00", "$3.00", "$5.00", "$6.00", "$7.00"};
        assertEquals(prices.length, options().getChildCount());
        for (int i = 0; i < prices.length; i++) {
            assertEquals(prices[i], ((Button) options().getChildAt(i)).getText().toString());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void showsErrorWhenStoreIsUnavailable() {
        // Set before open so the activity's first connection attempt fails.
        PlayStore.setUnavailable(true);
        open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.payment_container).getVisibility());
        assertEquals(0, options().getChildCount());
    }

    @Test
    public void unpaidPurchaseFlowBuysNothing() {
        open();
        // With no answer set, PlayStore's launch reports USER_CANCELED to the purchases listener,
        // which must log it under BILLING and raise no toast.
        tapFirstPrice();

        assertTrue(ShadowLog.getLogsForTag("BILLING").stream()
                .anyMatch(log -> log.msg.equals("User cancelled")));
        assertTrue(PlayStore.owned().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLaunchToastsItsMessage() {
        open();

        PlayStore.answerNextLaunchWith(BillingResponseCode.ITEM_ALREADY_OWNED);
        tapFirstPrice();
        assertEquals(activity.getString(R.string.error_item_already_owned), ShadowToast.getTextOfLatestToast());

        // answerNextLaunchWith holds for one launch only, since launchBillingFlow resets it to OK,
        // so it is set again before the second tap.
        PlayStore.answerNextLaunchWith(BillingResponseCode.ERROR);
        tapFirstPrice();
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }
}
