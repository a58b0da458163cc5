/*
 * Asks for a student code as the first registration step, checks its format locally, then
 * validates it remotely through the student controller. A successful response supplies the student
 * id and avatar, which go to RegisterActivity.showRegistrationForm. A 404 means the code is
 * unknown; any other failure shows a redeemed-code message or a generic one. Inputs stay disabled
 * and the spinner stays on while the request runs, and onDestroyView turns the spinner off and
 * cancels the request.
 */
package com.quadelin.student.auth;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spanned;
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
import com.quadelin.student.net.APIResponse;
import com.quadelin.student.net.GsonRequest;
import com.quadelin.student.utils.KbUtils;
import com.google.gson.JsonElement;

public class StudentCodeFormFragment extends Fragment {

    private View mContentView;
    private EditText mStudentCodeField;
    private Button mSubmitButton;
    private TextView mDontHaveCodeLink;
    /**
     * Kept so onDestroyView can cancel validation if the view goes away before the response
     * arrives.
     */
    private GsonRequest mValidateCodeRequest;

    public static StudentCodeFormFragment newInstance() {
        return new StudentCodeFormFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.student_code_form, container,
                false);

        bindViews();
        // Unlike the registration form, the listeners are set once per view creation, not on every
        // resume.
        initViews();

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The spinner belongs to the activity, which outlives this view, so it is turned off here;
        // this also covers a valid code, where progress is never hidden explicitly.
        setProgressVisible(false);

        if (mValidateCodeRequest != null) {
            mValidateCodeRequest.cancel();
        }
    }

    private void bindViews() {
        // Bind views...
        mStudentCodeField = (EditText) mContentView
                .findViewById(R.id.student_code_field);
        mSubmitButton = (Button) mContentView.findViewById(R.id.submit_button);
        mDontHaveCodeLink = (TextView) mContentView
                .findViewById(R.id.dont_have_code_link);
    }

    private void initViews() {
        mDontHaveCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Html.fromHtml lets markup in the string resource render in the dialog, whose
                // single OK button just dismisses it.
                Spanned message = Html.fromHtml(getString(R.string.dont_have_student_code_info));
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.generic_ok, null)
                        .setMessage(message)
                        .show();
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFormSubmitted();
            }
        });

        mStudentCodeField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // The single field uses the Next action, and it submits straight away.
                        if (KbUtils.isActionNext(actionId, event)) {
                            onFormSubmitted();
                            return true;
                        }
                        return false;
                    }
                });
    }

    private void setProgressVisible(boolean isVisible) {
        ((ActionBarActivity) getActivity())
                .setSupportProgressBarIndeterminateVisibility(isVisible);
        mStudentCodeField.setEnabled(!isVisible);
        mSubmitButton.setEnabled(!isVisible);
        mDontHaveCodeLink.setEnabled(!isVisible);
    }

    private boolean isFormValid() {
        boolean valid = false;
        EditText[] fields = new EditText[] { mStudentCodeField };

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

        // Upper-casing first means a lowercase s prefix is accepted; for example, s1a2b3c becomes
        // S1A2B3C and matches (S plus six alphanumerics), while S12345 has only five and fails.
        if (!mStudentCodeField.getText().toString().toUpperCase()
                .matches("^S[a-zA-Z0-9]{6}$")) {
            String msg = getString(R.string.invalid_student_code);
            mStudentCodeField.setError(msg);
            mStudentCodeField.requestFocus();
        }
        else {
            valid = true;
        }

        return valid;
    }

    private void onFormSubmitted() {
        KbUtils.hideKeyboard(getActivity(), mStudentCodeField);

        if (isFormValid()) {
            // Declared final so the listener can capture it; the code is sent as typed, not
            // upper-cased.
            final String studentCode = mStudentCodeField.getText().toString();
            this.setProgressVisible(true);
            this.mValidateCodeRequest = DojoApplication
                    .getInstance()
                    .getStudentController()
                    .validateStudentCode(studentCode,
                            new GsonRequest.ResponseListener() {
                                @Override
                                public void onResponse(GsonRequest request,
                                        APIResponse response) {
                                    // Move to the next step
                                    final JsonElement jsonElement = response
                                            .getJsonResponse();
                                    // Dotted paths read fields of the nested student object in the
                                    // response.
                                    final String studentId = GsonExtractor
                                            .extractString(jsonElement,
                                                    "student._id");
                                    final String avatarUrl = GsonExtractor
                                            .extractString(jsonElement,
                                                    "student.avatar");

                                    onStudentCodeValid(studentCode, studentId,
                                            avatarUrl);
                                }

                                @Override
                                public void onErrorResponse(
                                        GsonRequest request, VolleyError error) {
                                    // Volley leaves networkResponse null when no HTTP response
                                    // arrived at all, so such failures fall through to the generic
                                    // handler.
                                    if (error.networkResponse != null
                                            && error.networkResponse.statusCode == 404) {
                                        onStudentCodeInvalid();
                                    }
                                    else {
                                        onCannotValidateStudentCode(request,
                                                error);
                                    }
                                }
                            });
        }
    }

    /**
     * Progress is left on here, because the activity switches to the registration form and this
     * fragment's onDestroyView then turns it off.
     */
    private void onStudentCodeValid(String studentCode, String studentId,
            String avatarUrl) {

        ((RegisterActivity) getActivity()).showRegistrationForm(studentCode,
                studentId, avatarUrl);
    }

    private void onStudentCodeInvalid() {
        setProgressVisible(false);
        Toast.makeText(getActivity(), R.string.student_code_not_found,
                Toast.LENGTH_LONG).show();
    }

    private void onCannotValidateStudentCode(GsonRequest request, VolleyError error) {
        setProgressVisible(false);

        // Tell an already redeemed code apart from other failures

        boolean redeemed = false;
        // Uses the response the request parsed, if any; the check is a case-insensitive comparison
        // of its message with redeemed, and a null response counts as not redeemed.
        APIResponse apiResponse = request.getAPIResponse();
        if (apiResponse != null) {
            redeemed = "redeemed".equalsIgnoreCase(apiResponse.getMessage());
        }

        int messageId = (redeemed ? R.string.student_code_already_redeemed :
            R.string.could_not_validate_student_code);

        Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
    }
}
