/*
 * Last registration step: the student can add a parent email or skip, and both paths end
 * registration the same way. The button or the keyboard's done action triggers onFormSubmitted.
 * That method checks the address with FormUtils, disables the form and sends it through the
 * student controller, keeping the request for onDestroyView to cancel. Success or a skip resets
 * the run counter, sets RESULT_OK on the host, opens the home dashboard and finishes the host. A
 * failed request re-enables the form and shows a toast.
 */
package com.quadelin.student.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.dashboard.HomeDashboardActivity;
import com.quadelin.student.net.APIResponse;
import com.quadelin.student.net.GsonRequest;
import com.quadelin.student.utils.AppUtils;
import com.quadelin.student.utils.FormUtils;
import com.quadelin.student.utils.KbUtils;

public class RegisterParentEmailFragment extends Fragment {

    private View mContentView;
    private EditText mEmailField;
    private Button mSubmitButton;
    private TextView mSkipLink;
    /**
     * Kept only so that onDestroyView can cancel a request still in flight.
     */
    private GsonRequest mAddParentEmailRequest;

    public static RegisterParentEmailFragment newInstance() {
        return new RegisterParentEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.register_add_parent_email, container, false);
        bindViews();
        initViews();
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAddParentEmailRequest != null) {
            mAddParentEmailRequest.cancel();
        }
    }

    private void bindViews() {
        mEmailField = (EditText) mContentView.findViewById(R.id.email_field);
        mSubmitButton = (Button) mContentView.findViewById(R.id.submit_button);
        mSkipLink = (TextView) mContentView.findViewById(R.id.skip_link);
    }

    private void initViews() {

        mEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean consumed = false;
                if(KbUtils.isActionDone(actionId, keyEvent)) {
                    onFormSubmitted();
                    consumed = true;
                }
                return consumed;
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFormSubmitted();
            }
        });

        mSkipLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSkipRequested();
            }
        });
    }

    /**
     * The cast requires the host to be an ActionBarActivity; the skip link is disabled too, so the
     * user cannot skip while a request is pending.
     */
    private void setInProgress(boolean inProgress) {
        mEmailField.setEnabled(!inProgress);
        mSubmitButton.setEnabled(!inProgress);
        mSkipLink.setEnabled(!inProgress);

        ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(inProgress);
    }

    private void onSkipRequested() {
        // A skip takes the success path without sending any email.
        onRegisterSuccess();
    }

    /**
     * Returns the raw field text, or null after setting the error; callers treat null as "do not
     * submit".
     */
    private String getEmailIfValid() {
        mEmailField.setError(null);

        String email = mEmailField.getText().toString();
        boolean isEmailValid = FormUtils.isEmailStringValid(email);
        if(!isEmailValid) {
            String msg = getString(R.string.invalid_email);
            mEmailField.setError(msg);
            email = null;
        }

        return email;
    }

    private void onFormSubmitted() {

        // Hides the keyboard before validation, so it is hidden even when the address is rejected.
        KbUtils.hideKeyboard(getActivity(), mEmailField);

        String email = getEmailIfValid();
        if(email != null) {
            setInProgress(true);
            mAddParentEmailRequest = DojoApplication.getInstance().getStudentController().addParentEmail(email, new GsonRequest.ResponseListener() {
                @Override
                public void onResponse(GsonRequest request, APIResponse response) {
                    // The response body is not read; any response that is not an error counts as
                    // success.
                    onRegisterSuccess();
                }

                @Override
                public void onErrorResponse(GsonRequest request, VolleyError error) {
                    onRegisterError();
                }
            });

        }

    }


    private void onRegisterSuccess() {

        AppUtils.resetRunCounter(getActivity());
        // The host was started for a result by LoginActivity, whose onActivityResult finishes the
        // login screen on RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK);
        Intent intent = new Intent(getActivity(), HomeDashboardActivity.class);
        startActivity(intent);
        getActivity().finish();

    }

    private void onRegisterError() {
        setInProgress(false);
        // The form is re-enabled so the user can retry or skip.
        Toast.makeText(getActivity(), R.string.could_not_add_parent_email, Toast.LENGTH_LONG).show();
    }
}
