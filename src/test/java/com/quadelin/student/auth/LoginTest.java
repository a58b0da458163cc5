/*
 * Drives the student login screen end to end against the test server. Each test starts the app,
 * fills and submits the form, then checks which activity starts next, which toast appears and
 * which requests reached the server. A successful login lands on the home dashboard, and a saved
 * session makes a later start skip the form until the student logs out from account settings. A
 * local one-off HTTP server stands in for the usual one where a test needs replies the usual
 * server never gives, such as a missing cookie or a body that is not JSON.
 */
package com.quadelin.student.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quadelin.student.AppTest;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.dashboard.HomeDashboardActivity;
import com.quadelin.student.net.Server;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void knownStudentLandsOnTheDashboard() {
        // logIn returns the activity started after a successful login, and the greeting shows the
        // username carried into it.
        Activity dashboard = logIn("alice", "apple123");

        assertTrue(dashboard instanceof HomeDashboardActivity);
        assertEquals("Welcome, alice!", text(dashboard, R.id.username_view));
    }

    @Test
    public void emptyFieldIsRequiredAndNothingIsSent() {
        Activity login = startApp();
        type(login, R.id.password_field, "apple123");
        click(login, R.id.submit_button);

        // Only the password was typed, so the empty username gets the required-field error. The
        // empty request list proves the check runs before anything is sent.
        assertFieldError(login, R.id.username_field, R.string.field_is_required);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void wrongPasswordShowsInvalidCredentials() {
        Activity login = submitLogin("alice", "wrong");

        waitForToast(login, R.string.login_invalid_credentials);
        // A rejected login re-enables the submit button and starts no activity, so the student can
        // retry on the same form.
        assertTrue(login.findViewById(R.id.submit_button).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void nonStudentAccountIsRefused() {
        // These credentials belong to an account that is not a student, so the app refuses the
        // login and stays open on the form.
        Activity login = submitLogin("mrlopez", "teach123");

        waitForToast(login, R.string.login_student_role_expected);
        assertFalse(((LoginActivity) login).isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void restartLogsInByItselfUntilLogout() {
        logIn("alice", "apple123");

        // Starting again with a saved session moves on to the dashboard without a submit, and the
        // username field is already filled with the stored name.
        Activity again = startApp();
        Activity dashboard = waitForNext(again);
        assertTrue(dashboard instanceof HomeDashboardActivity);
        assertEquals("alice", text(again, R.id.username_field));

        // Log out from the account screen
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        // Menu rows are used only after the loading mask hides, since the fetched student info
        // fills them.
        clickMenuRow(dashboard, R.string.account_settings_title);
        Activity account = next(dashboard);
        clickMenuRow(account, R.string.logout_label);

        // Logging out goes through the main activity, which then opens the login form. Idling the
        // main looper lets any pending automatic login run, so its absence can be asserted.
        Activity form = next(account);
        assertTrue(form instanceof com.quadelin.student.MainActivity);
        Activity login = next(form);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.submit_button).isEnabled());

        // A further cold start must also stay on the form, which shows logout cleared the stored
        // session and not only the current screen.
        Activity fresh = startApp();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(fresh).getNextStartedActivity());
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.username_field).getVisibility());
    }

    /** A server that answers each login with the next of the given status, cookie and body. */
    private static HttpServer oddServer(String[][] answers) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The counter is shared by every exchange, so request n gets row n of answers. Each row
        // holds a status, a Set-Cookie value and a body, in that order.
        AtomicInteger count = new AtomicInteger();
        odd.createContext("/", exchange -> {
            String[] answer = answers[count.getAndIncrement()];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // An empty cookie field means the reply carries no Set-Cookie header at all.
            if (!answer[1].isEmpty()) {
                exchange.getResponseHeaders().set("Set-Cookie", answer[1]);
            }
            byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, so an empty body gives length 0 and a reply with
            // no content.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        odd.start();
        // Setting the base URL property to this server points the app's requests at it.
        System.setProperty(Server.BASE_URL_PROPERTY, "http://127.0.0.1:" + odd.getAddress().getPort());
        return odd;
    }

    @Test
    public void missingCookieOrIdAndServerMessagesAreShown() throws Exception {
        // Five rows serve five submits in order: a success without a cookie, a cookie without _id,
        // a 400 with a server message, a 500 with an empty body and a 500 whose body is a lone
        // brace.
        HttpServer odd = oddServer(new String[][]{
                {"200", "", "{\"_id\":\"s1\",\"role\":\"student\"}"},
                {"200", "dojo_login.sid=abc; Path=/", "{\"role\":\"student\"}"},
                {"400", "", "{\"message\":\"Down for maintenance\"}"},
                {"500", "", ""},
                {"500", "", "{"}});
        try {
            Activity login = submitLogin("alice", "apple123");
            // The first two replies both yield the generic login error. The toast record is reset
            // between them so that the second wait needs a fresh toast.
            waitForToast(login, R.string.login_error);
            ShadowToast.reset();
            click(login, R.id.submit_button);
            waitForToast(login, R.string.login_error);
            click(login, R.id.submit_button);
            // A 400 with a message field shows that text itself instead of a resource string.
            waitUntil("the server's message", () -> "Down for maintenance".equals(ShadowToast.getTextOfLatestToast()));
            // Error bodies that are empty or not JSON
            click(login, R.id.submit_button);
            waitForToast(login, R.string.login_error);
            ShadowToast.reset();
            click(login, R.id.submit_button);
            waitForToast(login, R.string.login_error);

            assertNull(shadowOf(login).getNextStartedActivity());
            // After every odd reply, no activity has started and no session is stored.
            assertFalse(DojoApplication.getInstance().getAuthManager().hasValidSession());
        } finally {
            // Stopping with zero delay frees the port at once, even when an assertion failed.
            odd.stop(0);
        }
    }

    @Test
    public void teacherParentLinkOpensTheStorePage() {
        Activity login = startApp();
        click(login, R.id.teacher_parent_app_link);

        // The link fires a VIEW intent for the store page of another app id instead of starting an
        // activity of this app.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.quadelin.android", intent.getDataString());
    }
}
