/*
 * Checks what starting the app does: the first screen and the run count, the rating prompt after
 * enough runs, and the return to login once the session expires. It also checks the shared Picasso
 * setup and whether the image cache leaves files open. Each test begins with a fresh server.
 */
package com.quadelin.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadelin.student.auth.LoginActivity;
import com.quadelin.student.dashboard.HomeDashboardActivity;
import com.quadelin.student.utils.PicassoLruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.StatsSnapshot;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StudentApiServer;

public class AppStartTest extends AppTest {

    @Test
    public void startShowsTheLoginFormAndCountsARun() {
        Activity login = startApp();

        assertTrue(login instanceof LoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.username_field).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
        // A fresh install counts this start as run 1.
        assertEquals(1, login.getSharedPreferences("APP_STATS_PREFS_NAME", Context.MODE_PRIVATE)
                .getInt("RUN_COUNT_PREF_KEY", 0));
        printScreen(login);
    }

    @Test
    public void fifthStartAfterALoginAsksForARatingWhenAStoreAnswers() {
        logIn("alice", "apple123");
        // Registering an activity for the store's market intent makes a store appear installed,
        // which the prompt is tested to need.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quadelin.student"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);

        // logIn already made run 1, so these are runs 2 to 5; each goes straight to the dashboard
        // from the stored session, and none shows a dialog.
        for (int run = 1; run <= 4; run++) {
            assertTrue(waitForNext(startApp()) instanceof HomeDashboardActivity);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Run 6, the fifth start after the login, shows the rating dialog.
        Activity dashboard = waitForNext(startApp());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dashboard.getString(R.string.rate_request_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void expiredSessionOnTheDashboardBringsBackTheLoginForm() {
        Activity dashboard = logIn("alice", "apple123");
        // The loading mask hides once the student info has arrived, so the session was still valid
        // up to here.
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());

        // With the session expired on the server, returning to the dashboard is expected to
        // restart the app at MainActivity and then show the login screen.
        server.expireSessions();
        leaveAndReturn(dashboard);

        Activity main = waitForNext(dashboard);
        assertTrue(main instanceof MainActivity);
        Activity login = next(main);
        // Idling runs any pending work; after it the session must be gone, and the login screen
        // must not move on by itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DojoApplication.getInstance().getAuthManager().hasValidSession());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void classIconsLoadThroughTheAppsPicassoWithCommonHeaders() {
        Activity dashboard = logIn("bruno", "banana123");
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        clickMenuRow(dashboard, R.string.check_reports_title);
        Activity reports = next(dashboard);

        // waitAdvancing moves the clock on, because Picasso delivers its results after a delay.
        waitAdvancing("the icon request", () -> server.requests().stream().anyMatch(r -> r.path.equals("/img/art.png")));
        StudentApiServer.Recorded request = server.requests().stream()
                .filter(r -> r.path.equals("/img/art.png")).findFirst().get();
        // The app's Picasso sends the client identifier and version headers with image requests.
        assertEquals("Android-student", request.headers.get("x-client-identifier"));
        assertEquals("1.0", request.headers.get("x-client-version"));

        ImageView icon = findText(reports.getWindow().getDecorView(), "Art").getRootView()
                .findViewById(R.id.icon_view);
        waitAdvancing("the icon", () -> icon.getDrawable() != null);
        StatsSnapshot cache = DojoApplication.getInstance().getPicasso().getSnapshot();
        // The memory cache is capped at 100 MiB, which is 104,857,600 bytes, and it holds the
        // loaded icon.
        assertEquals(100 * 1024 * 1024, cache.maxSize);
        assertTrue(cache.size > 0);
        // Picasso.with returns the app's instance, which DojoApplication.onCreate sets as the
        // singleton.
        assertSame(DojoApplication.getInstance().getPicasso(), Picasso.with(reports));
    }

    @Test
    public void imageCacheClosesItsFilesAfterEachWriteAndHit() {
        PicassoLruCache cache = new PicassoLruCache(RuntimeEnvironment.getApplication());
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Counts this process's open file descriptors through /proc/self/fd, which needs a Linux
        // host.
        int openBefore = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            cache.set("http://img.example/" + i + ".png", bitmap);
            cache.get("http://img.example/" + i + ".png");
        }
        // A leak in each write or each hit would open at least 20 more files over twenty writes
        // and twenty hits; the limit of fewer than 5 extra allows for unrelated descriptors.
        assertTrue(new File("/proc/self/fd").list().length < openBefore + 5);
    }

    /** Prints what the screen shows, for the README's start command. */
    private static void printScreen(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printViews(activity.getWindow().getDecorView());
    }

    private static void printViews(View view) {
        // Hidden views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field prints its hint in brackets, so the form's labels still show.
            String shown = textView.getText().length() > 0 ? textView.getText().toString()
                    : "[" + textView.getHint() + "]";
            System.out.println(view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
