/*
 * Lets a student request a password reset by username, then reacts to the outcome through the
 * StudentController.PasswordResetListener callbacks. A button click or the keyboard's next action
 * both lead to onFormSubmitted. That method validates the field, disables the form and keeps the
 * returned request so that onDestroyView can cancel it. Each callback first re-enables the form.
 * On success a result fragment replaces this one and shows the parent email taken from the
 * response; the other outcomes show a dialog or a toast and leave the form in place for another
 * try.
 */
package com.quadelin.student.auth;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cat.mobilejazz.util.GsonExtractor;

import com.android.volley.VolleyError;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.controller.StudentController;
import com.quadelin.student.net.APIResponse;
import com.quadelin.student.net.GsonRequest;
import com.quadelin.student.utils.KbUtils;
import com.quadelin.student.utils.ViewUtils;

public class ForgottenPasswordFragment extends Fragment implements StudentController.PasswordResetListener {


    private EditText mTextField;
    private View mContentView;
    private GsonRequest mResetPasswordRequest;
    private Button mSubmitButton;
    /**
     * Tag under which the result fragment is added in showResultsBox; it is an instance field, not
     * a static constant.
     */
    private String RESULTS_FRAGMENT_TAG = "RESULTS_FRAGMENT_TAG";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mContentView = inflater.inflate(R.layout.forgotten_password_form, container, false);

        // Views
        bindViews();
        // Must follow bindViews, because it attaches listeners to the views that bindViews looks
        // up.
        initViews();

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reset still in flight is cancelled here because every callback below works on this
        // fragment's views and activity.
        if (mResetPasswordRequest != null) {
            mResetPasswordRequest.cancel();
        }
    }

    private void bindViews() {
        mTextField = (EditText) mContentView.findViewById(R.id.text_field);
        mSubmitButton = (Button) mContentView.findViewById(R.id.submit_button);
    }

    private void initViews() {
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFormSubmitted();
            }
        });

        mTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean consumed = false;
                // Only the next action submits; returning true then consumes it, and any other
                // action gets the editor's default handling.
                if (KbUtils.isActionNext(actionId, keyEvent)) {
                    onFormSubmitted();
                    consumed = true;
                }
                return consumed;
            }
        });
    }

    /**
     * The cast requires the host to be an ActionBarActivity; the field and button are disabled
     * while the spinner shows, so one request is sent at a time.
     */
    private void setProgressVisible(boolean visible) {
        // Progress
        ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(visible);

        mTextField.setEnabled(!visible);
        mSubmitButton.setEnabled(!visible);
    }


    private boolean isFormValid() {

        // Clears any earlier error first, so a field that is now filled loses its old message.
        mTextField.setError(null);

        boolean valid = true;

        // Only emptiness is checked; for example, a single space counts as valid and is sent as
        // the username.
        if(mTextField.getText().length() == 0) {

            String msg = getString(R.string.field_is_required);
            mTextField.setError(msg);

            valid = false;
        }

        return valid;
    }



    private void showResultsBox(APIResponse apiResponse) {
        // The "email" value of the response JSON is formatted into a string resource, and the
        // result is parsed as HTML.
        String parentEmail = GsonExtractor.extractString(apiResponse.getJsonResponse(), "email");
        String messageHtml = getString(R.string.forgot_result_parent_connected, parentEmail);
        Spanned resultText = Html.fromHtml(messageHtml);
        ForgottenPasswordResultFragment fragment = ForgottenPasswordResultFragment.newInstance(resultText);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Replace plus addToBackStack means Back pops the result and returns to this form rather
        // than leaving the activity.
        fm.beginTransaction()
                .replace(R.id.fragment_box, fragment, RESULTS_FRAGMENT_TAG)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    // ------------------------------------ //
    // Events
    // ------------------------------------ //

    private void onFormSubmitted() {
        // When invalid, nothing is sent and the error set on the field is all the user sees.
        if(isFormValid()) {

            setProgressVisible(true);

            String username = mTextField.getText().toString();
            // The controller reports back through this fragment's listener methods; the request is
            // stored for cancellation in onDestroyView.
            mResetPasswordRequest = DojoApplication.getInstance()
                    .getStudentController()
                    .resetStudentPassword(username, this);
        }
    }


    // ------------------------------------ //
    // StudentController callbacks
    // ------------------------------------ //

    @Override
    public void onPasswordResetSuccess(APIResponse apiResponse) {
        setProgressVisible(false);
        showResultsBox(apiResponse);
    }

    @Override
    public void onPasswordResetParentNotConfirmed() {
        setProgressVisible(false);

        String helpLink = "http://support.example/student-support/forgot-password";
        String msg = getString(R.string.password_reset_parent_not_confirmed, helpLink);
        // The help link goes into the string resource and is parsed as HTML, so it becomes a link
        // span.
        Spanned spanned = Html.fromHtml(msg);

        // A custom TextView is used as the dialog body because it needs LinkMovementMethod for its
        // link to respond to taps.
        TextView messageView = new TextView(getActivity());
        messageView.setText(spanned);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int pad = ViewUtils.getPixelsInt(getActivity(), 16);
        messageView.setPadding(pad, pad, pad, pad);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        // The neutral button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setNeutralButton(R.string.generic_ok, null)
                .setView(messageView)
                .create()
                .show();
    }

    @Override
    public void onPasswordResetUserNotFound() {
        setProgressVisible(false);
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.password_reset_user_not_found)
                .setNeutralButton(R.string.generic_ok, null)
                .create()
                .show();
    }

    @Override
    public void onPasswordResetError(GsonRequest request, VolleyError error) {
        setProgressVisible(false);
        // The request and the error are not inspected; every failure shows the same message.
        Toast.makeText(getActivity(), R.string.could_not_reset_password, Toast.LENGTH_LONG).show();
    }
}
