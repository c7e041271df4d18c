/*
 * Checks PermissionHelper under Robolectric: subscriber IDs of active subscriptions are read once
 * and then served from a static cache, the phone-state request reports a grant at once, and the
 * usage-access dialog either opens the usage-access settings for a result or reports
 * RESULT_CANCELED. Each test calls PermissionHelper with a plain Activity and a headless
 * RecordingFragment, then reads the request code, grant results and result code that land in the
 * fragment's callbacks. setUp first nulls the cachedSubscriberIds field by reflection, so IDs
 * cached by one test never answer the next.
 */
package app.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final int REQUEST_CODE = 42;

    private Activity activity;
    private RecordingFragment fragment;

    /** Records the results that PermissionHelper reports to it. */
    public static class RecordingFragment extends Fragment {
        int requestCode;
        int[] grantResults;
        /**
         * Boxed so it stays null until onActivityResult runs, which lets a test tell no result
         * apart from any result code.
         */
        Integer resultCode;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Both callbacks write requestCode, so a test reads the one that ran last.
            this.requestCode = requestCode;
            this.grantResults = grantResults;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
        }
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        Field cache = PermissionHelper.class.getDeclaredField("cachedSubscriberIds");
        cache.setAccessible(true);
        cache.set(null, null);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new RecordingFragment();
        // commitNow attaches the fragment synchronously, without idling the looper, so it belongs
        // to the activity before any test runs.
        activity.getFragmentManager().beginTransaction().add(fragment, "recording").commitNow();
    }

    private TelephonyManager telephonyWithSubscriberId(String id) {
        // Built without running TelephonyManager's constructor; each subscription gets its own
        // instance carrying one subscriber ID, which may be null.
        TelephonyManager telephony = Shadow.newInstanceOf(TelephonyManager.class);
        shadowOf(telephony).setSubscriberId(id);
        return telephony;
    }

    @Test
    public void subscriberIdsOfActiveSubscriptionsAreReadOnce() {
        // Granted first, since reading subscriber IDs needs READ_PHONE_STATE.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SubscriptionManager subscriptions = activity.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo());
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephonyWithSubscriberId("first"));
        // Subscription 2's null ID is dropped: three subscriptions give the two IDs expected
        // below, in subscription order.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(2, telephonyWithSubscriberId(null));
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(3, telephonyWithSubscriberId("third"));

        List<String> ids = PermissionHelper.getSubscriberIds(activity);
        assertEquals(Arrays.asList("first", "third"), ids);

        // With no active subscriptions left, the second call still returns the first list, so it
        // comes from the cache and not from a new read.
        shadowOf(subscriptions).setActiveSubscriptionInfos();
        assertEquals(ids, PermissionHelper.getSubscriberIds(activity));
    }

    @Test
    public void phoneStatePermissionIsGrantedAtOnce() {
        assertTrue(PermissionHelper.hasPhoneStatePermission(activity));

        // No permission was granted in this test; the result still arrives during the call, with
        // no looper idling, as one PERMISSION_GRANTED under REQUEST_CODE.
        PermissionHelper.requestPhoneStatePermission(activity, fragment, REQUEST_CODE);

        assertEquals(REQUEST_CODE, fragment.requestCode);
        assertArrayEquals(new int[]{PackageManager.PERMISSION_GRANTED}, fragment.grantResults);
    }

    private void setUsageStatsMode(int mode) {
        // Sets the GET_USAGE_STATS app-op for this process's uid and this package in the shadow
        // AppOpsManager, the mode the usage-access tests below depend on.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), mode);
    }

    private void clickInUsageAccessDialog(int button) {
        // Shows the dialog, clicks one of its buttons, then idles the main looper so work posted
        // by the click runs.
        PermissionHelper.requestUsageAccess(activity, fragment, REQUEST_CODE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void usageAccessDialogOpensSettingsOrCancels() {
        setUsageStatsMode(AppOpsManager.MODE_IGNORED);
        assertFalse(PermissionHelper.hasUsageAccess(activity));

        clickInUsageAccessDialog(DialogInterface.BUTTON_POSITIVE);
        // Robolectric records the start without launching anything, so no result comes back and
        // the fragment's resultCode stays null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.intent.getAction());
        assertEquals(REQUEST_CODE, started.requestCode);
        assertNull(fragment.resultCode);

        // A second request shows a new dialog; its negative button reports RESULT_CANCELED to the
        // fragment under the same request code.
        clickInUsageAccessDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(REQUEST_CODE, fragment.requestCode);
        assertEquals(Activity.RESULT_CANCELED, (int) fragment.resultCode);
    }

    @Test
    public void usageAccessAlreadyAllowedReportsCanceledWithoutDialog() {
        setUsageStatsMode(AppOpsManager.MODE_ALLOWED);

        // Already allowed: RESULT_CANCELED reaches the fragment during the call and no dialog is
        // shown.
        PermissionHelper.requestUsageAccess(activity, fragment, REQUEST_CODE);

        assertEquals(Activity.RESULT_CANCELED, (int) fragment.resultCode);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void usageAccessSettingsAvailableOnceAnActivityAnswers() {
        // Robolectric's package manager starts with no activity for the usage-access settings
        // action.
        assertFalse(PermissionHelper.isUsageAccessSettingsAvailable(activity));

        // The component names are arbitrary; what counts is an activity whose filter matches the
        // action.
        ComponentName settings = new ComponentName("com.android.settings", "UsageAccessSettings");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // An implicit-intent lookup with MATCH_DEFAULT_ONLY, the flag startActivity resolves with,
        // only matches filters carrying CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(settings, filter);

        assertTrue(PermissionHelper.isUsageAccessSettingsAvailable(activity));
    }
}
