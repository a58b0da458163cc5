package com.quadelin.student.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.quadelin.student.AppTest;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class DashboardTest extends AppTest {

    /**
     * Logs in and waits for the loading mask to hide, since the menu rows depend on the fetched
     * student info.
     */
    private static Activity loggedIn(String username, String password) {
        Activity dashboard = logIn(username, password);
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        return dashboard;
    }

    /**
     * Finds the text of the given string resource anywhere in the window and tells whether it is
     * shown.
     */
    private static boolean rowShown(Activity activity, int titleId) {
        return findText(activity.getWindow().getDecorView(), activity.getString(titleId)).isShown();
    }

    /**
     * Waits for an alert dialog, presses its neutral button, then idles so the click's handling
     * runs.
     */
    private static void confirmDialog() {
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity openParentEmail(Activity dashboard) {
        clickMenuRow(dashboard, R.string.enter_parent_email_title);
        return next(dashboard);
    }

    @Test
    public void parentEmailRowsFollowTheParentStatus() {
        // The three students differ in parent status. The first has no email and is offered the
        // entry row, the second's email waits for confirmation, and the third shows neither row.
        Activity alice = loggedIn("alice", "apple123");
        assertTrue(rowShown(alice, R.string.enter_parent_email_title));
        assertFalse(rowShown(alice, R.string.waiting_for_parent_email_title));

        // Clearing the session makes the next logIn go through the form instead of restoring the
        // previous student.
        DojoApplication.getInstance().getAuthManager().clearSession();
        Activity chloe = loggedIn("chloe", "cherry123");
        assertFalse(rowShown(chloe, R.string.enter_parent_email_title));
        assertTrue(rowShown(chloe, R.string.waiting_for_parent_email_title));

        DojoApplication.getInstance().getAuthManager().clearSession();
        Activity bruno = loggedIn("bruno", "banana123");
        assertFalse(rowShown(bruno, R.string.enter_parent_email_title));
        assertFalse(rowShown(bruno, R.string.waiting_for_parent_email_title));
    }

    @Test
    public void parentEmailIsCheckedSentAndTheDashboardReloads() {
        Activity dashboard = loggedIn("alice", "apple123");
        Activity addEmail = openParentEmail(dashboard);
        // The submit button's background is a transition drawable with exactly two layers.
        TransitionDrawable background = (TransitionDrawable) addEmail.findViewById(R.id.submit_button).getBackground();
        assertEquals(2, background.getNumberOfLayers());

        // An address that lacks a domain is refused locally with a field error.
        type(addEmail, R.id.email_field, "mum@");
        click(addEmail, R.id.submit_button);
        assertFieldError(addEmail, R.id.email_field, R.string.invalid_email);

        type(addEmail, R.id.email_field, "mum@example.org");
        click(addEmail, R.id.submit_button);
        // An accepted email brings a confirmation dialog, and dismissing it finishes the form with
        // RESULT_OK.
        confirmDialog();
        assertTrue(addEmail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(addEmail).getResultCode());

        // Returning the result to the dashboard leads to a reload, after which the waiting row
        // replaces the entry row.
        returnTo(dashboard, addEmail);
        waitUntil("the waiting row", () -> rowShown(dashboard, R.string.waiting_for_parent_email_title));
        assertFalse(rowShown(dashboard, R.string.enter_parent_email_title));
    }

    @Test
    public void parentEmailFailureShowsToastAndKeepsTheForm() {
        Activity dashboard = loggedIn("alice", "apple123");
        Activity addEmail = openParentEmail(dashboard);
        // The server stops after the form has opened, so only the email request fails.
        server.stop();

        type(addEmail, R.id.email_field, "mum@example.org");
        click(addEmail, R.id.submit_button);
        waitForToast(addEmail, R.string.could_not_add_parent_email);
        // The field stays enabled and the form stays open, so the student can retry.
        assertTrue(addEmail.findViewById(R.id.email_field).isEnabled());
        assertFalse(addEmail.isFinishing());
    }

    @Test
    public void accountAddsAStudentCodeAndTheNewClassShowsInReports() {
        Activity dashboard = loggedIn("alice", "apple123");
        clickMenuRow(dashboard, R.string.account_settings_title);
        Activity account = next(dashboard);
        clickMenuRow(account, R.string.add_student_code_label);
        // The form title names the logged-in student.
        assertEquals("Enter a new student code for alice", text(account, R.id.title_label));

        // The code is checked locally first, then by the server, before a valid free code is
        // accepted.
        type(account, R.id.student_code_field, "S12");
        click(account, R.id.submit_button);
        assertFieldError(account, R.id.student_code_field, R.string.invalid_student_code);

        type(account, R.id.student_code_field, "SZZZ999");
        click(account, R.id.submit_button);
        waitForToast(account, R.string.student_code_not_found);

        type(account, R.id.student_code_field, "snew002");
        click(account, R.id.submit_button);
        confirmDialog();
        // The account screen reports an added code with its own result code, and the dashboard is
        // then waited on until its student info has loaded again.
        assertEquals(AccountActivity.RESULT_STUDENT_CODE_ADDED, shadowOf(account).getResultCode());

        returnTo(dashboard, account);
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        clickMenuRow(dashboard, R.string.check_reports_title);
        Activity reports = next(dashboard);
        // The new code adds a class, so reports now lists both classes by name instead of opening
        // a single week directly.
        waitUntil("the class list", () -> findText(reports.getWindow().getDecorView(), "Art") != null);
        assertTrue(findText(reports.getWindow().getDecorView(), "Maths") != null);
    }

    @Test
    public void failedStudentInfoShowsToast() {
        Activity login = submitLogin("alice", "apple123");
        // Waiting until the dashboard is queued but not yet created lets the server stop before
        // the dashboard requests its student info.
        waitUntil("the dashboard to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        server.stop();

        Activity dashboard = next(login);
        waitForToast(dashboard, R.string.could_not_fetch_student_info);
        // The loading mask is hidden even when the fetch fails.
        assertEquals(View.GONE, dashboard.findViewById(R.id.loading_mask).getVisibility());
    }

    @Test
    public void leavingWhileStudentInfoLoadsLoadsItAgainOnReturn() {
        Activity login = submitLogin("alice", "apple123");
        waitUntil("the dashboard to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        RequestQueue queue = DojoApplication.getInstance().getServer().getRequestQueue();
        // The stopped queue holds the dashboard's request while the activity leaves and returns.
        // After the restart, the student info still arrives and fills the rows.
        queue.stop();

        Activity dashboard = next(login);
        leaveAndReturn(dashboard);
        queue.start();
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        assertTrue(rowShown(dashboard, R.string.enter_parent_email_title));
    }

    private WebView waitForMegaphone(Activity dashboard) {
        // The notice web view exists only after the notice list has loaded, and it must point at
        // notice m1's page on the test server.
        waitUntil("the notice", () -> dashboard.findViewById(R.id.webview) != null);
        WebView webView = dashboard.findViewById(R.id.webview);
        assertEquals(server.getBaseUrl() + "/megaphone/m1", shadowOf(webView).getLastLoadedUrl());
        return webView;
    }

    private long seenRequests() {
        // Counts the requests that marked notice m1 as seen.
        return server.requests().stream().filter(r -> r.path.equals("/api/megaphones/m1/seen")).count();
    }

    @Test
    public void megaphoneShowsOnceLoadedAndDismissSaveMarksItSeen() {
        Activity dashboard = loggedIn("alice", "apple123");
        WebView webView = waitForMegaphone(dashboard);
        View container = dashboard.findViewById(R.id.megaphone_container);
        // The container stays hidden until the page reports that it has finished loading.
        assertEquals(View.GONE, container.getVisibility());

        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, container.getVisibility());

        // The dismissSave link hides the notice, removes the web view and sends one seen request.
        // Time is advanced because the hiding does not happen at once.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "inapp://dismissSave");
        waitAdvancing("the notice to go", () -> container.getVisibility() == View.GONE);
        waitUntil("the seen mark", () -> seenRequests() == 1);
        assertNull(dashboard.findViewById(R.id.webview));

        // It does not come back: the next fetch finds nothing to show
        leaveAndReturn(dashboard);
        // Coming back fetches the notices again, and this second fetch must find nothing to show.
        waitUntil("a second fetch", () -> server.requests().stream().filter(r -> r.path.startsWith("/api/megaphones?")).count() == 2);
        // An always-true condition still advances once, so the reply to that fetch is handled
        // before the check.
        waitAdvancing("answers", () -> true);
        assertNull(dashboard.findViewById(R.id.webview));
    }

    @Test
    public void megaphoneActionOpensItsUrlAndMarksItSeen() {
        Activity dashboard = loggedIn("alice", "apple123");
        WebView webView = waitForMegaphone(dashboard);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.megaphone_container).getVisibility());

        // The actionUrl link opens the notice's address in a VIEW intent and also marks the notice
        // as seen.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "inapp://actionUrl");
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://news.example.org/new-features", opened.getDataString());
        waitUntil("the seen mark", () -> seenRequests() == 1);
    }

    @Test
    public void megaphonePageThatFailsToLoadIsDismissed() {
        Activity dashboard = loggedIn("alice", "apple123");
        WebView webView = waitForMegaphone(dashboard);
        View container = dashboard.findViewById(R.id.megaphone_container);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());

        // Once an error has been reported, the following finished callback dismisses the notice
        // instead of showing it, and no seen request is sent.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", shadowOf(webView).getLastLoadedUrl());
        // The WebView still reports the failed page finished
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        waitAdvancing("the notice to go", () -> container.getVisibility() == View.GONE);
        assertNull(dashboard.findViewById(R.id.webview));
        assertEquals(0, seenRequests());
    }
}
