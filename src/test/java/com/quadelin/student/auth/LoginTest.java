package com.quadelin.student.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.quadelin.student.AppTest;
import com.quadelin.student.R;
import com.quadelin.student.dashboard.HomeDashboardActivity;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void knownStudentLandsOnTheDashboard() {
        Activity dashboard = logIn("alice", "apple123");

        assertTrue(dashboard instanceof HomeDashboardActivity);
        assertEquals("Welcome, alice!", text(dashboard, R.id.username_view));
    }

    @Test
    public void emptyFieldIsRequiredAndNothingIsSent() {
        Activity login = startApp();
        type(login, R.id.password_field, "apple123");
        click(login, R.id.submit_button);

        EditText username = login.findViewById(R.id.username_field);
        assertEquals(login.getString(R.string.field_is_required), String.valueOf(username.getError()));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void wrongPasswordShowsInvalidCredentials() {
        Activity login = startApp();
        type(login, R.id.username_field, "alice");
        type(login, R.id.password_field, "wrong");
        click(login, R.id.submit_button);

        waitForToast(login, R.string.login_invalid_credentials);
        assertTrue(login.findViewById(R.id.submit_button).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void nonStudentAccountIsRefused() {
        Activity login = startApp();
        type(login, R.id.username_field, "mrlopez");
        type(login, R.id.password_field, "teach123");
        click(login, R.id.submit_button);

        waitForToast(login, R.string.login_student_role_expected);
        assertFalse(((LoginActivity) login).isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void restartLogsInByItselfUntilLogout() {
        logIn("alice", "apple123");

        Activity again = startApp();
        Activity dashboard = waitForNext(again);
        assertTrue(dashboard instanceof HomeDashboardActivity);
        assertEquals("alice", text(again, R.id.username_field));

        // Log out from the account screen
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        clickMenuRow(dashboard, R.string.account_settings_title);
        Activity account = next(dashboard);
        clickMenuRow(account, R.string.logout_label);

        Activity form = next(account);
        assertTrue(form instanceof com.quadelin.student.MainActivity);
        Activity login = next(form);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.submit_button).isEnabled());
    }

    @Test
    public void teacherParentLinkOpensTheStorePage() {
        Activity login = startApp();
        click(login, R.id.teacher_parent_app_link);

        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.quadelin.android", intent.getDataString());
    }
}
