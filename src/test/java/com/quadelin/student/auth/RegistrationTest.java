/*
 * Walks a student through self registration. The student enters a student code on the register
 * screen reached from login, then a username and password, then an optional parent email, and ends
 * on the home dashboard. The code's shape is checked locally before any request. The server's
 * answers decide whether the code is unknown, already used or free, and whether the username is
 * taken. One test holds the request queue to show that a reply arriving after the student left the
 * form does not move the screen forward.
 */
package com.quadelin.student.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.quadelin.student.AppTest;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.dashboard.HomeDashboardActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class RegistrationTest extends AppTest {

    /**
     * Holds the login activity each test starts from; it is set by enterCode and by
     * upArrowLeadsBackToLogin.
     */
    private Activity login;

    /**
     * Opens the register screen from a fresh login screen and submits the code. The returned
     * activity then shows either the code step's outcome or, for a free code, the form.
     */
    private Activity enterCode(String code) {
        login = startApp();
        click(login, R.id.register_link);
        Activity register = next(login);
        type(register, R.id.student_code_field, code);
        click(register, R.id.submit_button);
        return register;
    }

    /** Enters a free code and fills the whole registration form. */
    private Activity filledForm() {
        Activity register = enterCode("SNEW002");
        // The form appears only after the server accepts the code, so the wait must come before
        // any typing.
        waitUntil("the registration form", () -> register.findViewById(R.id.student_username_field) != null);
        // Focus on the username field enables the password fields, as the first test checks.
        // Without it, the typing below would meet disabled views.
        register.findViewById(R.id.student_username_field).requestFocus();
        type(register, R.id.student_username_field, "eli");
        type(register, R.id.student_password_field, "lime123");
        type(register, R.id.student_repeat_password_field, "lime123");
        return register;
    }

    @Test
    public void freshCodeRegistersAddsParentEmailAndOpensTheDashboard() {
        // A lowercase code is accepted, so the student need not type it in capitals.
        Activity register = enterCode("snew001");
        waitUntil("the registration form", () -> register.findViewById(R.id.student_username_field) != null);

        // Partial form until the username field gets focus
        assertFalse(register.findViewById(R.id.student_password_field).isEnabled());
        register.findViewById(R.id.student_username_field).requestFocus();
        assertTrue(register.findViewById(R.id.student_password_field).isEnabled());

        // The mismatched repeat is caught locally, before any request, so the taken username only
        // shows up on the second submit.
        type(register, R.id.student_username_field, "alice");
        type(register, R.id.student_password_field, "kiwi123");
        type(register, R.id.student_repeat_password_field, "kiwi124");
        click(register, R.id.submit_button);
        assertFieldError(register, R.id.student_repeat_password_field, R.string.passwords_do_not_match);

        type(register, R.id.student_repeat_password_field, "kiwi123");
        click(register, R.id.submit_button);
        // The server refuses the taken username, and the student stays on the form to change it.
        waitForToast(register, R.string.student_username_taken);

        type(register, R.id.student_username_field, "dora");
        click(register, R.id.submit_button);
        // The skip link appearing marks the parent email step, which follows a successful
        // registration.
        waitUntil("the parent email step", () -> register.findViewById(R.id.skip_link) != null);

        type(register, R.id.email_field, "dora.parent@example.org");
        click(register, R.id.submit_button);
        // Sending the email finishes the register screen with RESULT_OK and greets the new student
        // on the dashboard.
        Activity dashboard = waitForNext(register);
        assertTrue(dashboard instanceof HomeDashboardActivity);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(register.isFinishing());
        assertEquals("Welcome, dora!", text(dashboard, R.id.username_view));

        // The dashboard reads the new student, whose parent email now waits for confirmation
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        assertTrue(findText(dashboard.getWindow().getDecorView(),
                dashboard.getString(R.string.waiting_for_parent_email_title)).isShown());
    }

    @Test
    public void skippingTheParentEmailStillOpensTheDashboard() {
        Activity register = filledForm();
        // The first submit registers the student and leads to the parent email step, where
        // skipping still opens the dashboard.
        click(register, R.id.submit_button);
        waitUntil("the parent email step", () -> register.findViewById(R.id.skip_link) != null);

        click(register, R.id.skip_link);
        assertTrue(next(register) instanceof HomeDashboardActivity);
    }

    @Test
    public void leavingTheFormWhileItIsSentDropsTheAnswer() {
        Activity register = filledForm();

        // The request waits in the queue while the user goes back to the code step
        RequestQueue queue = DojoApplication.getInstance().getServer().getRequestQueue();
        AtomicBoolean finished = new AtomicBoolean();
        // The flag flips once the held request ends, whatever its outcome.
        queue.addRequestFinishedListener(request -> finished.set(true));
        // With the queue stopped, the submitted request waits until after the back press has
        // returned to the code step.
        queue.stop();
        click(register, R.id.submit_button);
        register.onBackPressed();
        // Idling runs the back navigation before the queue restarts.
        shadowOf(Looper.getMainLooper()).idle();
        queue.start();

        waitUntil("the request to end", finished::get);
        // Idling again delivers the late response on the main thread. The code field staying
        // visible shows that the response was dropped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.findViewById(R.id.student_code_field).isShown());
    }

    @Test
    public void upArrowLeadsBackToLogin() {
        login = startApp();
        click(login, R.id.register_link);
        Activity register = next(login);
        ActionBar actionBar = ((AppCompatActivity) register).getSupportActionBar();
        // Both the home-as-up bit on the action bar and a declared parent of LoginActivity are
        // needed for the up arrow to lead back.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(LoginActivity.class.getName(),
                NavUtils.getParentActivityIntent(register).getComponent().getClassName());
    }

    @Test
    public void unknownCodeIsNotFound() {
        Activity register = enterCode("SZZZ999");
        // The code has the right shape but matches nothing on the server.
        waitForToast(register, R.string.student_code_not_found);
    }

    @Test
    public void redeemedCodeIsRefused() {
        Activity register = enterCode("SOLD001");
        // The code exists but has already been used, so the server refuses it.
        waitForToast(register, R.string.student_code_already_redeemed);
    }

    @Test
    public void malformedCodeIsNotSent() {
        Activity register = enterCode("S12");
        // The code is too short, so the field error appears and, as the empty request list shows,
        // nothing is sent.
        assertFieldError(register, R.id.student_code_field, R.string.invalid_student_code);
        assertTrue(server.requests().isEmpty());
    }
}
