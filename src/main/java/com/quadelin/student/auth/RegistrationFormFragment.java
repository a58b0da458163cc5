/*
 * Registers a student's username and password once the student code has been validated.
 * newInstance stores the code, id and avatar in the arguments, which onCreate reads back.
 * onCreateView inflates and binds the views and restores whether the full form was already
 * revealed. onResume wires the listeners and, on API 12 and up, keeps the password fields hidden
 * until the username field gains focus. Submitting disables every input and shows the action bar
 * spinner until one AuthManager listener callback turns it off again. Success moves
 * RegisterActivity on to the parent email step, and each failure shows a toast.
 */
package com.quadelin.student.auth;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cat.mobilejazz.util.GsonExtractor;

import com.android.volley.VolleyError;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.net.APIResponse;
import com.quadelin.student.net.GsonRequest;
import com.quadelin.student.utils.KbUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

public class RegistrationFormFragment extends Fragment implements
        AuthManager.RegistrationListener {

    /**
     * Keys for the arguments bundle that newInstance fills and onCreate reads; the last key is
     * used only for saved instance state.
     */
    private static final String STUDENT_CODE_ARG = "STUDENT_CODE_ARG";
    private static final String STUDENT_ID_ARG = "STUDENT_ID_ARG";
    private static final String AVATAR_URL_ARG = "AVATAR_URL_ARG";
    private static final String FULL_FORM_SHOWED_KEY = "FULL_FORM_SHOWED_KEY";

    private String mStudentCode;
    private String mStudentId;
    private String mAvatarUrl;
    /**
     * Set by showFullForm and carried through onSaveInstanceState, so the hide-and-reveal intro
     * plays only until the form has been revealed once, even after the fragment is recreated.
     */
    private boolean mWasFullFormShown;
    private View mContentView;

    private ScrollView mFormBox;
    private EditText mUsernameField;
    private EditText mPasswordField;
    private EditText mRepeatPasswordField;
    private Button mSubmitButton;
    private ImageView mAvatarView;
    /**
     * Handle returned by AuthManager.registerUser; it is kept only so onDestroyView can cancel a
     * request still in flight.
     */
    private GsonRequest mRegisterRequest;

    /**
     * Arguments are used instead of constructor fields so the values survive the fragment being
     * recreated by the system.
     */
    public static RegistrationFormFragment newInstance(String studentCode,
            String studentId, String avatarUrl) {
        Bundle args = new Bundle();
        args.putString(STUDENT_CODE_ARG, studentCode);
        args.putString(STUDENT_ID_ARG, studentId);
        args.putString(AVATAR_URL_ARG, avatarUrl);

        RegistrationFormFragment fragment = new RegistrationFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments
        Bundle args = getArguments();
        mStudentCode = args.getString(STUDENT_CODE_ARG);
        mStudentId = args.getString(STUDENT_ID_ARG);
        mAvatarUrl = args.getString(AVATAR_URL_ARG);

        // Only an empty string falls back to the default image, so the argument must be present,
        // because length() is called on it directly.
        if (mAvatarUrl.length() == 0) {
            mAvatarUrl = "http://pstatic.example/img/monsters/cute0.png";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.registration_form, container,
                false);

        bindViews();

        // On first creation there is no saved state, so the flag keeps its default of false and
        // the partial form is shown.
        if (savedInstanceState != null) {
            mWasFullFormShown = savedInstanceState
                    .getBoolean(FULL_FORM_SHOWED_KEY);
        }

        // Picasso loads the image off the main thread and sets it on the avatar view when it
        // arrives.
        Uri avatarUri = Uri.parse(mAvatarUrl);
        Picasso.with(getActivity()).load(avatarUri).into(mAvatarView);

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending registration once the views its callbacks would update are gone.
        if (mRegisterRequest != null) {
            mRegisterRequest.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FULL_FORM_SHOWED_KEY, mWasFullFormShown);
    }

    private void bindViews() {
        // Bind views...
        mAvatarView = (ImageView) mContentView.findViewById(R.id.avatar_view);
        mFormBox = (ScrollView) mContentView.findViewById(R.id.form_box);
        mUsernameField = (EditText) mContentView
                .findViewById(R.id.student_username_field);
        mPasswordField = (EditText) mContentView
                .findViewById(R.id.student_password_field);
        mRepeatPasswordField = (EditText) mContentView
                .findViewById(R.id.student_repeat_password_field);
        mSubmitButton = (Button) mContentView.findViewById(R.id.submit_button);
    }

    /**
     * Runs on every onResume, so the listeners are set again each time, each replacing the one
     * before; the partial-form branch is skipped once mWasFullFormShown is true.
     */
    private void initViews() {
        mRepeatPasswordField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // The Go action on the last field submits, just as the button does.
                        if (KbUtils.isActionGo(actionId, event)) {
                            onFormSubmitted();
                            return true;
                        }
                        return false;
                    }
                });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFormSubmitted();
            }
        });

        // The alpha and ObjectAnimator calls used below need API 12, so older devices always get
        // the full form with no animation.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                && !mWasFullFormShown) {
            // Only hide fields and animate if is the first time we show the
            // form..
            showPartialForm();
            mUsernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        showFullForm();
                        // Clearing the listener keeps showFullForm from running again when the
                        // field later regains focus.
                        mUsernameField.setOnFocusChangeListener(null);
                    }
                }
            });

            // Pins the form box's top to the view with id middle, so it sits lower until
            // showFullForm removes the rule.
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFormBox.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_TOP, R.id.middle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        initViews();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void showPartialForm() {
        // Fields are disabled as well as made transparent, so the invisible widgets cannot take
        // focus or clicks.
        mPasswordField.setAlpha(0f);
        mRepeatPasswordField.setAlpha(0f);
        mSubmitButton.setAlpha(0f);

        mPasswordField.setEnabled(false);
        mRepeatPasswordField.setEnabled(false);
        mSubmitButton.setEnabled(false);

        mFormBox.setVerticalScrollBarEnabled(false);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void showFullForm() {
        // The flag is set first so that a state save during the animation already records the full
        // form.
        mWasFullFormShown = true;

        mFormBox.setVerticalScrollBarEnabled(true);

        // Beginning fade in...
        View[] widgets = new View[] { mPasswordField,
                mRepeatPasswordField, mSubmitButton };
        for (View widget : widgets) {
            widget.setEnabled(true);
            ObjectAnimator animator = ObjectAnimator.ofFloat(widget, "alpha", 0f,
                    1f);
            animator.setDuration(600);
            animator.start();
        }

        // Box up animation…
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFormBox.getLayoutParams();
        // Turns the position set by the ALIGN_TOP rule into an explicit top margin, then clears
        // the rule by passing 0. For example, with getTop() of 300, the margin animates from 300
        // to 0 over 500 ms; the interpolator first pulls back beyond 300 and overshoots past 0
        // before settling.
        lp.topMargin = mFormBox.getTop();
        lp.addRule(RelativeLayout.ALIGN_TOP, 0);

        ValueAnimator animator = ValueAnimator.ofInt(lp.topMargin, 0);
        animator.setDuration(500);
        animator.setInterpolator(new AnticipateOvershootInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.topMargin = (Integer) valueAnimator.getAnimatedValue();
                // Changing a LayoutParams field does not relayout the view by itself, so each
                // frame requests a layout.
                mFormBox.requestLayout();
            }
        });
        animator.start();
    }

    /**
     * Assumes the host is an ActionBarActivity. Disabling every input while progress shows stops a
     * second submit while a request is pending.
     */
    private void setProgressVisible(boolean isVisible) {
        ((ActionBarActivity) getActivity())
                .setSupportProgressBarIndeterminateVisibility(isVisible);
        mUsernameField.setEnabled(!isVisible);
        mPasswordField.setEnabled(!isVisible);
        mRepeatPasswordField.setEnabled(!isVisible);
        mSubmitButton.setEnabled(!isVisible);
    }

    /**
     * Clears old errors, then checks the fields in order: the first empty one gets an error and
     * focus, and false is returned. Otherwise the two passwords must match exactly as strings,
     * case included.
     */
    private boolean isFormValid() {
        boolean valid = false;
        EditText[] fields = new EditText[] { mUsernameField, mPasswordField,
                mRepeatPasswordField };

        for (EditText et : fields) {
            et.setError(null);
        }

        for (EditText et : fields) {
            if (et.getText().length() == 0) {
                String msg = getString(R.string.field_is_required);
                et.setError(msg);
                et.requestFocus();
                return valid;
            }
        }

        if (!mPasswordField.getText().toString()
                .equals(mRepeatPasswordField.getText().toString())) {
            String msg = getString(R.string.passwords_do_not_match);
            mRepeatPasswordField.setError(msg);
            mRepeatPasswordField.requestFocus();
        }
        else {
            valid = true;
        }

        return valid;
    }

    private void onFormSubmitted() {
        KbUtils.hideKeyboard(getActivity(), mUsernameField);

        if (this.isFormValid()) {
            setProgressVisible(true);
            String username = mUsernameField.getText().toString();
            String password = mPasswordField.getText().toString();
            // This fragment is passed as the listener, so exactly how the request ends decides
            // which callback below runs and re-enables the form.
            mRegisterRequest = DojoApplication.getInstance().getAuthManager()
                    .registerUser(username, password, mStudentCode, this);
        }
    }

    private void showRegistrationErrorMessage(int stringResId) {
        Toast.makeText(getActivity(), stringResId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRegistrationSuccess(APIResponse response) {
        setProgressVisible(false);

        ((RegisterActivity) getActivity()).showParentEmailRegistrationFragment();
    }

    @Override
    public void onRegistrationFailed(APIResponse response) {
        setProgressVisible(false);
        // A message from the server takes priority. Only when it is empty does the code scan a
        // JSON array response for an object whose reason is taken; for example,
        // [{"reason":"taken"}] shows the username-taken text, and anything else shows the generic
        // registration error.
        String msg = response.getMessage();

        if (TextUtils.isEmpty(msg)) {
            msg = getString(R.string.registration_error);

            final JsonElement jsonResponse = response.getJsonResponse();
            if (jsonResponse.isJsonArray()) {
                JsonArray jsonArray = jsonResponse.getAsJsonArray();
                int max = jsonArray.size();
                for (int i = 0; i < max; i++) {
                    if (jsonArray.get(i).isJsonObject()) {
                        String reason = GsonExtractor.extractString(
                                jsonArray.get(i), "reason");
                        if ("taken".equals(reason)) {
                            msg = getString(R.string.student_username_taken);
                            break;
                        }
                    }
                }
            }
        }
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Transport failures, a missing session cookie and a missing user id all get the same generic
     * message.
     */
    @Override
    public void onRegistrationError(VolleyError error) {
        setProgressVisible(false);
        showRegistrationErrorMessage(R.string.registration_error);
    }

    @Override
    public void onRegistrationNoSessionCookie() {
        setProgressVisible(false);
        showRegistrationErrorMessage(R.string.registration_error);
    }

    @Override
    public void onRegistrationMissingUserId() {
        setProgressVisible(false);
        showRegistrationErrorMessage(R.string.registration_error);
    }

}
