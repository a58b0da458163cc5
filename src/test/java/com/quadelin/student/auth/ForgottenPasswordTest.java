/*
 * Drives the forgotten password screen, reached from the login link, through the server's answers
 * for a confirmed parent, an unconfirmed parent, an unknown user, an empty field and a stopped
 * server.
 */
package com.quadelin.student.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.quadelin.student.AppTest;
import com.quadelin.student.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ForgottenPasswordTest extends AppTest {

    /**
     * Starts the app afresh, opens the form from the login link and submits the name, then returns
     * the form's screen.
     */
    private Activity submit(String username) {
        Activity login = startApp();
        click(login, R.id.forgot_credentials_link);
        Activity forgot = next(login);
        type(forgot, R.id.text_field, username);
        click(forgot, R.id.submit_button);
        return forgot;
    }

    private static AlertDialog waitForDialog() {
        // The dialog appears only after the server answers, so this polls instead of checking
        // once.
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void confirmedParentGetsTheLinkAndTheResultLeadsBackToLogin() {
        Activity forgot = submit("bruno");

        // The result view is absent until the answer arrives, so its presence marks the result.
        waitUntil("the result", () -> forgot.findViewById(R.id.result_text_view) != null);
        assertEquals("We sent a link to reset your password to your parent at bruno.parent@example.org.",
                text(forgot, R.id.result_text_view));

        click(forgot, R.id.go_home_button);
        assertTrue(next(forgot) instanceof LoginActivity);
        // Going home starts the login screen and finishes this one.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void parentNotConfirmedShowsHelpDialog() {
        submit("chloe");

        AlertDialog dialog = waitForDialog();
        TextView message = (TextView) shadowOf(dialog).getView();
        assertTrue(message.getText().toString().startsWith("Your parent has not confirmed their email yet"));
    }

    @Test
    public void unknownUserShowsDialog() {
        Activity forgot = submit("nobody");

        AlertDialog dialog = waitForDialog();
        assertEquals(forgot.getString(R.string.password_reset_user_not_found), shadowOf(dialog).getMessage().toString());
        // Submit is enabled again after the failure, so the user can retry.
        assertTrue(forgot.findViewById(R.id.submit_button).isEnabled());
    }

    @Test
    public void emptyFieldIsRequiredAndServerFailureShowsToast() {
        // An empty name gets the required-field error at once.
        Activity forgot = submit("");
        assertFieldError(forgot, R.id.text_field, R.string.field_is_required);

        // With the server stopped, the next submit fails and the form shows a toast.
        server.stop();
        type(forgot, R.id.text_field, "bruno");
        click(forgot, R.id.submit_button);
        waitForToast(forgot, R.string.could_not_reset_password);
    }
}
