/*
 * Exercises BillingManager under Robolectric against the PlayStore billing client that Robolectric
 * builds in place of the library's: completed purchases are consumed with a success toast, pending
 * ones stay owned, restorePurchases consumes what the store already holds, and an unavailable
 * store stops queries and launches. Before each test the static instance field is cleared by
 * reflection and PlayStore is reset, so no client, listener or purchase carries over from an
 * earlier test.
 */
package app.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.zalvitix.netspeed.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import playstore.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** BillingManager keeps one instance for the process: each test starts with a new one. */
    public static void resetBilling() throws ReflectiveOperationException {
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PlayStore.reset();
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        resetBilling();
    }

    @Test
    public void purchasedPurchaseIsConsumedAndPendingOneIsNot() {
        // Created before any purchase, so that a purchases listener set on its client through the
        // builder is in place when PlayStore reports the purchases below.
        BillingManager.getInstance(context);

        PlayStore.purchase("pwyw.option3", true);
        // Runs main-looper work queued by the purchase callbacks before the asserts.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, PlayStore.owned().size());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A completed purchase this time: after it is consumed, only the pending option3 purchase
        // is left in the store.
        PlayStore.purchase("pwyw.option5", false);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, PlayStore.owned().size());
        assertEquals("pwyw.option3", PlayStore.owned().get(0).getSkus().get(0));
        assertEquals(context.getString(R.string.purchase_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restorePurchasesConsumesOwnedPurchase() {
        // Bought before BillingManager exists, so no listener hears it and only a query of owned
        // purchases can find it.
        PlayStore.purchase("pwyw.option7", false);

        BillingManager.getInstance(context).restorePurchases();
        shadowOf(getMainLooper()).idle();

        assertTrue(PlayStore.owned().isEmpty());
        assertEquals(context.getString(R.string.purchase_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutConnectionNothingIsQueriedOrLaunched() {
        // startConnection then answers BILLING_UNAVAILABLE inside the call, so onConnectionFailed
        // has run before whenConnected returns, with no looper idling.
        PlayStore.setUnavailable(true);
        BillingManager billing = BillingManager.getInstance(context);
        boolean[] failed = {false};
        billing.whenConnected(new BillingManager.ConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onConnectionFailed() {
                failed[0] = true;
            }
        });

        assertTrue(failed[0]);
        // With no connection, querySkuDetails returns false and launchPurchaseFlow gives
        // SERVICE_DISCONNECTED even with null arguments.
        assertFalse(billing.querySkuDetails((result, list) -> { }));
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, billing.launchPurchaseFlow(null, null));
    }
}
