/*
 * Reads this app's package info for version reporting, restarts the app into MainActivity on a
 * fresh task, and keeps a launch counter in private shared preferences that drives a one-time
 * rating prompt. incrementRunCounter and resetRunCounter write the run count.
 * maybeDisplayRatingAlert reads it together with the run count at which the prompt was last shown,
 * and prompts only when the count is exactly 5 and no prompt has been recorded. Store links are
 * built as market: intents and returned only when some activity can open them, so callers must
 * handle null.
 */
package com.quadelin.student.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.quadelin.student.MainActivity;
import com.quadelin.student.R;

import org.jetbrains.annotations.Nullable;

public class AppUtils {
    /**
     * Returns null when there is no package manager or the lookup throws NameNotFoundException;
     * both public version getters turn that null into a default.
     */
    @Nullable
    private static PackageInfo getAppPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;

        if (packageManager != null) {
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                //no-op
            }
        }

        return packageInfo;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getAppPackageInfo(context);

        // Falls back to the literal "undefined" when package info can't be read.
        return packageInfo != null ? packageInfo.versionName : "undefined";
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo packageInfo = getAppPackageInfo(context);

        // Falls back to 0 when package info can't be read.
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    public static void startFromScratch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);

        // this FLAG clears everything
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        // CLEAR_TASK only takes effect together with NEW_TASK: the existing task is emptied before
        // MainActivity starts, so Back can't return to earlier screens.
        intent.setFlags(flags);

        context.startActivity(intent);
    }

    /**
     * Run-count state lives in one private preferences file; being private constants, these keys
     * are read and written only by the helpers below.
     */
    private final static String APP_STATS_PREFS_NAME = "APP_STATS_PREFS_NAME";
    private final static String RUN_COUNT_PREF_KEY = "RUN_COUNT_PREF_KEY";
    private final static String RATING_ALERT_PRESENTED_AT_PREF_KEY = "RATING_ALERT_PRESENTED_AT_PREF_KEY";

    public static int incrementRunCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_STATS_PREFS_NAME,
                                                               Context.MODE_PRIVATE);
        // Read-modify-write: for example, a stored 4 becomes 5 and 5 is returned. apply() updates
        // the in-memory prefs at once and writes to disk asynchronously.
        int prevValue = prefs.getInt(RUN_COUNT_PREF_KEY, 0);
        int newValue = prevValue + 1;
        prefs.edit().putInt(RUN_COUNT_PREF_KEY, newValue).apply();

        return newValue;
    }

    public static void resetRunCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_STATS_PREFS_NAME,
                                                               Context.MODE_PRIVATE);
        // Only the run count is reset; the recorded prompt run count is kept, so a prompt that was
        // already shown stays suppressed.
        prefs.edit().putInt(RUN_COUNT_PREF_KEY, 0).apply();
    }

    private static int getRunCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_STATS_PREFS_NAME,
                                                               Context.MODE_PRIVATE);

        return prefs.getInt(RUN_COUNT_PREF_KEY, 0);
    }

    private static int getLastRatingPresentedAtRunCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_STATS_PREFS_NAME,
                                                               Context.MODE_PRIVATE);

        // A default of -1 means the rating prompt was never shown; maybeDisplayRatingAlert checks
        // for a value below 0.
        return prefs.getInt(RATING_ALERT_PRESENTED_AT_PREF_KEY, -1);
    }

    private static void setLastRatingPresentedAtRunCount(Context context, int runCount) {
        SharedPreferences prefs = context.getSharedPreferences(APP_STATS_PREFS_NAME,
                                                               Context.MODE_PRIVATE);
        prefs.edit().putInt(RATING_ALERT_PRESENTED_AT_PREF_KEY, runCount).apply();

    }

    public static Intent getTeacherParentAppLink(Context context) {
        // Store link for a fixed package name, or null when nothing on the device can open it.
        return getPlayStoreAppLink(context, "com.quadelin.android");
    }

    public static Intent getPlayStoreAppLink(Context context, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                                                 + appPackageName));
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = null;

        if (pm != null) {
            // MATCH_DEFAULT_ONLY checks for an activity that accepts default-category intents;
            // without one, startActivity would throw ActivityNotFoundException.
            info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        }

        return info != null ? intent : null;
    }

    public static void maybeDisplayRatingAlert(final Context context) {
        // Equality, not a threshold: a run count of 5 with a stored -1 shows the prompt, while a
        // count of 6 never does.
        final int DISPLAY_ALERT_AT_COUNT = 5;
        final int appRunCount = getRunCounter(context);
        int lastRatingAlertPresentedAtRunCount = getLastRatingPresentedAtRunCount(context);

        if (appRunCount == DISPLAY_ALERT_AT_COUNT && lastRatingAlertPresentedAtRunCount < 0) {
            // Links to this app's own listing; if no handler exists, nothing is recorded, so a
            // later call at count 5 can still prompt.
            final Intent intent = getPlayStoreAppLink(context, context.getPackageName());

            if (intent != null) {
                // Recorded before showing, so the prompt is not repeated whether the user taps
                // Yes, Not now, or dismisses it.
                setLastRatingPresentedAtRunCount(context, appRunCount);

                //here the alert should be displayed
                new AlertDialog.Builder(context).setTitle(R.string.rate_request_title)
                                                .setNeutralButton(R.string.rate_request_not_now,
                                                                  null)
                                                .setPositiveButton(R.string.generic_yes,
                                                                   new DialogInterface.OnClickListener() {
                                                                       // Not now has a null listener and only dismisses;
                                                                       // Yes opens the store listing through the context
                                                                       // that built the dialog.
                                                                       @Override public void onClick(
                                                                               DialogInterface dialogInterface,
                                                                               int which) {
                                                                           context.startActivity(
                                                                                   intent);
                                                                       }
                                                                   }).show();
            }
        }
    }
}
