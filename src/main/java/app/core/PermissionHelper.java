/*
 * Static helpers for the READ_PHONE_STATE permission and usage-stats access, plus a cached list of
 * subscriber IDs of the active SIMs. The two request methods always report back through the given
 * Fragment's own callbacks: onRequestPermissionsResult for the phone permission and
 * onActivityResult for usage access. They call those methods directly when access is already
 * granted or the user declines the explanation dialog, so the fragment handles the
 * already-granted, declined and system outcomes in one place. getSubscriberIds fills its static
 * cache on the first call only.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import com.zalvitix.netspeed.R;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public final class PermissionHelper {
    // Cache for SIM subscriber IDs
    private static List<String> cachedSubscriberIds = null;

    /**
     * Get list of subscriber IDs of the active subscriptions.
     * It may be empty if no SIM is inserted.
     *
     * @return List of subscriber IDs. It, however, may be empty.
     */
    public static List<String> getSubscriberIds(Context context) {
        // Only the first call reads the subscriptions; later calls return the same list object
        // even if SIMs change, or if the first call found none.
        if (cachedSubscriberIds == null) {
            cachedSubscriberIds = new ArrayList<>();

            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // If either service is missing, the cache stays empty for the life of the process.
            if (subscriptionManager != null && telephonyManager != null) {
                List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();

                if (subscriptionInfos != null) {
                    for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {

                        String id;
                        // API 24 and above ask a per-subscription TelephonyManager. Older releases
                        // look up getSubscriberId(int) by reflection, and a failed lookup is
                        // logged and that subscription skipped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            id = telephonyManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId()).getSubscriberId();
                        } else {
                            try {
                                id = (String) TelephonyManager.class.getMethod("getSubscriberId", int.class).invoke(telephonyManager, subscriptionInfo.getSubscriptionId());
                            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                                e.printStackTrace();
                                id = null;
                            }
                        }
                        // Null IDs are skipped, so the list can be shorter than the number of
                        // active subscriptions.
                        if (id != null) {
                            cachedSubscriberIds.add(id);
                        }
                    }
                }
            }
        }

        return cachedSubscriberIds;
    }

    /**
     * Reports the outcome through fragment.onRequestPermissionsResult with the single
     * READ_PHONE_STATE entry. When already granted, this happens synchronously with
     * PERMISSION_GRANTED and no prompt.
     */
    public static void requestPhoneStatePermission(final Context context, final Fragment fragment, final int requestCode) {
        final String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};

        if (hasPhoneStatePermission(context)) {
            fragment.onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
            return;
        }

        // When a rationale should be shown, OK starts the system request, while Cancel or
        // dismissing the dialog reports PERMISSION_DENIED through notifyPermissionDenied.
        if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.telephony_permission_required)
                    .setMessage(R.string.telephony_permission_rationale)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.requestPermissions(permissions, requestCode);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // dismiss does not trigger the cancel listener, so the denial is
                            // reported once here.
                            dialog.dismiss();
                            notifyPermissionDenied(fragment, requestCode, permissions);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            notifyPermissionDenied(fragment, requestCode, permissions);
                        }
                    })
                    .create()
                    .show();
        } else {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Reports through fragment.onActivityResult with requestCode. Both the already-granted path
     * and the declined paths pass RESULT_CANCELED, so the result code alone does not tell them
     * apart and the fragment must call hasUsageAccess itself.
     */
    public static void requestUsageAccess(Activity activity, final Fragment fragment, final int requestCode) {
        if (hasUsageAccess(activity)) {
            fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.usage_access_required_title)
                .setMessage(R.string.usage_access_required_message)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

                        // Opens the system usage access screen, whose result reaches the fragment
                        // under the same requestCode.
                        fragment.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                    }
                })
                .create()
                .show();
    }

    /**
     * On API 29 and above this returns true without any check, so requestPhoneStatePermission then
     * reports GRANTED at once.
     */
    public static boolean hasPhoneStatePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }

        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks the GET_USAGE_STATS app-op for this uid and package; only MODE_ALLOWED counts, so
     * MODE_DEFAULT is treated as no access.
     */
    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        if (appOps == null) {
            return false;
        }

        int access = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());

        return access == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Returns false when no activity on the device handles the usage access settings intent.
     */
    public static boolean isUsageAccessSettingsAvailable(Context context) {
        final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        return intent.resolveActivityInfo(context.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * Builds a denied result with one entry, matching the single permission in permissions.
     */
    private static void notifyPermissionDenied(Fragment fragment, int requestCode, String[] permissions) {
        fragment.onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_DENIED});
    }
}
