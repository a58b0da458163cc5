/*
 * Logs a student in, either automatically from cached credentials or from the typed form, and
 * handles the AuthManager.LoginListener callbacks. The order in onCreate matters.
 * loadUserCredentials writes the cached credentials into the intent extras, the views are built,
 * and only then does maybeLogin read those extras. The EXTRA_LOGIN_NOW extra acts as shared state:
 * it is set for an automatic login and removed when the user submits the form, and onLoginSuccess
 * checks it to decide whether to reset the run counter. Success opens the home dashboard and
 * finishes this screen; every failure callback re-enables the form and shows a toast.
 */
package com.quadelin.student.auth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.quadelin.student.BaseActivity;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.dashboard.HomeDashboardActivity;
import com.quadelin.student.net.APIResponse;
import com.quadelin.student.utils.AppUtils;
import com.quadelin.student.utils.KbUtils;

public class LoginActivity extends BaseActivity implements AuthManager.LoginListener {

    /**
     * These extras may also come from the caller; loadUserCredentials always overwrites the
     * username and, with an active session, the other two.
     */
    public static final String EXTRA_USERNAME = "com.quadelin.student.login.extra.USERNAME";
    public static final String EXTRA_PASSWORD = "com.quadelin.student.login.extra.PASSWORD";
    public static final String EXTRA_LOGIN_NOW = "com.quadelin.student.login.extra.LOGIN_NOW";
    /**
     * Matched in onActivityResult to recognise the registration result.
     */
    private final int SIGNUP_REQUEST_CODE = 2;
    private ViewGroup mContentView;
    private EditText mUsernameField;
    private EditText mPasswordField;
    private TextView mForgotCredentialsLink;
    private Button mSubmitButton;
    private View mProgressBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which bindViews calls.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must run before maybeLogin, which reads the extras written here.
        loadUserCredentials();

        // Setup views
        bindViews();
        initViews();

        maybeLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Registration finished successfully, so this screen is no longer needed
        if (requestCode == SIGNUP_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // The menu key is consumed here; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            consumed = true;
        }
        return consumed || super.onKeyDown(keyCode, event);
    }

    // ------------------------------------ //
    // onClick methods
    // ------------------------------------ //

    public void onRegisterClicked(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        // Started for a result so that a RESULT_OK from registration also finishes this screen in
        // onActivityResult.
        startActivityForResult(intent, SIGNUP_REQUEST_CODE);
    }
    // ------------------------------------ //
    // Initialization
    // ------------------------------------ //

    private void maybeLogin() {
        String username = getIntent().getStringExtra(EXTRA_USERNAME);
        String password = getIntent().getStringExtra(EXTRA_PASSWORD);
        // Auto-login needs the flag plus a non-null username and password. Otherwise, a non-empty
        // username fills the username field and moves focus to the password field.
        if (getIntent().getBooleanExtra(EXTRA_LOGIN_NOW, false) && username != null && password != null) {
            // The username is shown even during an automatic login, so it stays filled in if that
            // login fails.
            mUsernameField.setText(username);
            performLogin(username, password);
        } else {
            if (username != null && username.length() > 0) {
                mUsernameField.setText(username);
                mPasswordField.requestFocus();
            }
        }
    }

    /**
     * Read user cached credentials into the intent extras. If there are stored credentials and a
     * student id, request an immediate login; otherwise clear the session.
     */
    private void loadUserCredentials() {

        // Auth manager
        AuthManager authManager = DojoApplication.getInstance().getAuthManager();

        // Intent
        Intent intent = getIntent();
        // The username is written even without an active session, so maybeLogin can prefill the
        // field.
        intent.putExtra(EXTRA_USERNAME, authManager.getUsername());

        boolean hasCredentials = authManager.hasCredentials();
        String studentId = authManager.getStudentId();

        // Only perform the login if we have an active session
        if (hasCredentials && studentId != null) {
            intent.putExtra(EXTRA_PASSWORD, authManager.getPassword());
            intent.putExtra(EXTRA_LOGIN_NOW, true);
        } else {
            // Without both credentials and a student id, the session is cleared and no password or
            // login-now extra is added, so maybeLogin only prefills.
            authManager.clearSession();
        }
    }


    private void bindViews() {

        // Content view
        mContentView = (ViewGroup) View.inflate(this, R.layout.login_activity, null);

        // Fields
        mUsernameField = (EditText) mContentView.findViewById(R.id.username_field);

        mPasswordField = (EditText) mContentView.findViewById(R.id.password_field);

        mSubmitButton = (Button) mContentView.findViewById(R.id.submit_button);

        mForgotCredentialsLink = (TextView) mContentView.findViewById(R.id.forgot_credentials_link);

        mProgressBox = mContentView.findViewById(R.id.progress);

        setContentView(mContentView);

    }

    private void initViews() {

        // Password go
        mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean consumed = false;
                if (KbUtils.isActionGo(actionId, keyEvent)) {
                    onFormSubmitted();
                    consumed = true;
                }
                return consumed;
            }
        });

        // Submit
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFormSubmitted();
            }
        });

        // Forgot credentials link
        mForgotCredentialsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForgotCredentialsClicked();
            }
        });

        // Teacher/parent app link
        View link = mContentView.findViewById(R.id.teacher_parent_app_link);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Launch parent app if installed
                Intent target = AppUtils.getTeacherParentAppLink(LoginActivity.this);
                // AppUtils returns an intent for the installed app, or null; on null, the app's
                // store page is opened with ACTION_VIEW instead.
                if (target != null) {
                    startActivity(target);
                } else {

                    // Launch web page
                    target = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quadelin.android"));
                    startActivity(target);
                }

            }
        });

    }

    private void setLoginInProgress(boolean inProgress) {

        // Show progress box above the form
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // The alpha animation is used only from HONEYCOMB_MR1 up; older versions just switch
            // the visibility.
            animateProgressAlpha(inProgress);
        } else {
            mProgressBox.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        }

        // Every input is disabled so a second login cannot start while one is pending.
        mUsernameField.setEnabled(!inProgress);
        mPasswordField.setEnabled(!inProgress);
        mSubmitButton.setEnabled(!inProgress);
        mForgotCredentialsLink.setEnabled(!inProgress);
    }


    /**
     * TargetApi only silences the lint check; setLoginInProgress does the version check before
     * calling this.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animateProgressAlpha(boolean visible) {

        // Get values
        float[] values = visible ? new float[]{0f, 1f} : new float[]{1f, 0f};

        // Animator
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mProgressBox, "alpha", values);
        // Fades over 400 ms in either direction.
        objectAnimator.setDuration(400);
        // On fade-out, the box stays visible until the animation ends and then becomes GONE, so it
        // no longer takes space or touches.
        if (!visible) {
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mProgressBox.setVisibility(View.GONE);
                }
            });
        }

        // Start
        objectAnimator.start();

        // On fade-in, the box is made visible just after the 0-to-1 animation starts.
        if (visible) {
            mProgressBox.setVisibility(View.VISIBLE);
        }
    }

    // ------------------------------------ //
    // Form validation
    // ------------------------------------ //


    private void onForgotCredentialsClicked() {
        Intent intent = new Intent(this, ForgottenPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Both fields are checked, but only one error is shown. Username is checked last, so it wins.
     * With both empty, only the username shows the error. With an empty password and a filled
     * username, the password does.
     */
    private boolean validateForm() {
        boolean valid = true;
        EditText firstWithError = null;

        // Old errors are cleared first so that fixed fields lose their messages.
        mUsernameField.setError(null);
        mPasswordField.setError(null);

        if (mPasswordField.getText().length() == 0) {
            firstWithError = mPasswordField;

        }

        if (mUsernameField.getText().length() == 0) {
            firstWithError = mUsernameField;
        }

        if (firstWithError != null) {
            String msg = getString(R.string.field_is_required);
            firstWithError.setError(msg);
            valid = false;
        }

        return valid;
    }



    // ------------------------------------ //
    // Events
    // ------------------------------------ //

    private void onFormSubmitted() {

        // The keyboard is hidden even when validation then fails.
        KbUtils.hideKeyboard(LoginActivity.this, mContentView);

        if(validateForm()) {

            String userName = mUsernameField.getText().toString();
            String userPass = mPasswordField.getText().toString();

            // A typed login is a full login, even after a failed automatic one.
            getIntent().removeExtra(EXTRA_LOGIN_NOW);
            performLogin(userName, userPass);
        }

    }

    private void performLogin(String username, String password) {
        setLoginInProgress(true);
        // The result comes back through the LoginListener methods of this activity.
        DojoApplication.getInstance().getAuthManager().loginUser(username, password, this);
    }

    private void launchHomeDashboard() {
        Intent intent = new Intent(this, HomeDashboardActivity.class);
        startActivity(intent);
        // Finished so that Back from the dashboard does not return to login.
        finish();
    }

    private void showLoginErrorMessage(int stringResId) {
        Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
    }

    // ----

    @Override
    public void onLoginSuccess(APIResponse apiResponse) {

        // If this is a full login, reset the run counter.
        if(!getIntent().getBooleanExtra(LoginActivity.EXTRA_LOGIN_NOW, false)) {
            // The flag is still present only after an automatic login with no typed submit in
            // between. For example, if an automatic login fails and the user then logs in by hand,
            // the flag has been removed and the counter is reset.
            AppUtils.resetRunCounter(this);
        }
        launchHomeDashboard();
    }

    @Override
    public void onLoginNoSessionCookie() {
        setLoginInProgress(false);
        showLoginErrorMessage(R.string.login_error);

    }

    @Override
    public void onLoginInvalidRole(String expectedRole, String returnedRole) {
        setLoginInProgress(false);
        // The expected and returned role names are not shown; one fixed message is used.
        showLoginErrorMessage(R.string.login_student_role_expected);
    }

    @Override
    public void onLoginMissingUserId() {
        setLoginInProgress(false);
        showLoginErrorMessage(R.string.login_error);
    }

    @Override
    public void onLoginFailed(APIResponse response) {
        setLoginInProgress(false);

        // The network response is checked for null before its status is read.
        NetworkResponse networkResponse = response.getNetworkResponse();
        String message = response.getMessage();
        // A 403 status is shown as invalid credentials. Otherwise the response's own message is
        // shown if there is one, and the generic error if not.
        if (networkResponse != null && networkResponse.statusCode == 403) {
            Toast.makeText(this, R.string.login_invalid_credentials, Toast.LENGTH_LONG).show();
        } else if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.login_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoginError(VolleyError error) {
        setLoginInProgress(false);
        showLoginErrorMessage(R.string.login_error);
    }
}
