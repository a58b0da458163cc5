/*
 * Student-code form shown inside AccountActivity; its title names the user from the host's
 * USERNAME_EXTRA. Go or the submit button reach onSubmitForm only with non-empty text.
 * onSubmitForm re-validates, locks the inputs and the host's progress indicator, and stores the
 * request for onDestroyView to cancel. Success shows a dialog whose OK finishes the host with
 * RESULT_STUDENT_CODE_ADDED; errors become a not-found or a generic toast.
 */
package com.quadelin.student.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.quadelin.student.utils.FormUtils;
import com.quadelin.student.utils.KbUtils;

public class AddStudentCodeFragment extends Fragment {

	/* Content views */
	private View mContentView;
	private EditText mStudentCodeField;
	private Button mSubmitButton;

	/* State */
	private GsonRequest mAddStudentCodeRequest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.add_student_code_fragment, container, false);

		/* Bind views and setup state */
		bindViews();
		initViews();

		return mContentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		/* Cancel request if there's one in progress */
		if (mAddStudentCodeRequest != null) {
			// The reply callbacks touch this fragment's views, so the request is cancelled when
			// they are torn down, such as when Back pops the form off the stack.
			mAddStudentCodeRequest.cancel();
		}
	}

	private void bindViews() {
		mStudentCodeField = (EditText) mContentView.findViewById(R.id.student_code_field);
		mSubmitButton = (Button) mContentView.findViewById(R.id.submit_button);
	}

	private void initViews() {
		/* Set title with username */
		TextView titleLabel = (TextView) mContentView.findViewById(R.id.title_label);
		// Read from the host activity's intent; if the extra is absent, null is passed into the
		// title format.
		String username = getActivity().getIntent().getStringExtra(AccountActivity.USERNAME_EXTRA);
		String titleLabelText = getString(R.string.enter_student_code_title, username);
		titleLabel.setText(titleLabelText);

		mStudentCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				/* Call submit if ime action is go and the user has entered some text */
				boolean handled = false;
				if (KbUtils.isActionGo(actionId, keyEvent)) {
					if (mStudentCodeField.getText().length() > 0) {
						onSubmitForm();
					} else {
						/* Just hide the kb */
						KbUtils.hideKeyboard(getActivity(), mStudentCodeField);
					}
					// Consumed whether or not text was entered, so the keyboard's default Go
					// handling never runs.
					handled = true;
				}
				return handled;
			}
		});

		// Hands the submit button and the student-code predicate to FormUtils' watcher, which runs
		// on each edit.
		mStudentCodeField.addTextChangedListener(FormUtils.makeTextWatcher(mSubmitButton, new FormUtils.Predicate() {
			@Override
			public boolean isValueValid(String value) {
				return FormUtils.isStudentCodeValid(value);
			}
		}));

		/* Form submit logic */
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mStudentCodeField.getText().length() > 0) {
					onSubmitForm();
				}
			}
		});
	}

	private String getCodeIfValid() {
		/* Clear any previous ui error */
		mStudentCodeField.setError(null);

		/* Present errors if needed */
		String code = mStudentCodeField.getText().toString();
		// Null tells onSubmitForm to send nothing; the field's error stays until the next call
		// clears it.
		if (!FormUtils.isStudentCodeValid(code)) {
			String msg = getString(R.string.invalid_student_code);
			mStudentCodeField.setError(msg);
			code = null;
		}

		return code;
	}

	private void setInProgress(boolean inProgress) {
		/* Indeterminate progress */
		getActivity().setProgressBarIndeterminateVisibility(inProgress);

		/* Disable inputs */
		mSubmitButton.setEnabled(!inProgress);
		// Locking the inputs stops a second submit from replacing mAddStudentCodeRequest while one
		// is pending; the progress indicator belongs to the host, which requested it in onCreate.
		mStudentCodeField.setEnabled(!inProgress);
	}

	private void onSubmitForm() {
		String code = getCodeIfValid();
		if (code != null) {
			setInProgress(true);

			mAddStudentCodeRequest = DojoApplication.getInstance().getStudentController().addStudentCode(code, new GsonRequest.ResponseListener() {
				@Override
				public void onResponse(GsonRequest request, APIResponse response) {
					onSuccess();
				}

				@Override
				public void onErrorResponse(GsonRequest request, VolleyError error) {
					onError(request, error);
				}
			});
		}
	}

	private void onSuccess() {
		setInProgress(false);
		// RESULT_OK is set first so the host reports success even if it ends without the OK tap;
		// dismissSelf later replaces it with RESULT_STUDENT_CODE_ADDED.
		getActivity().setResult(Activity.RESULT_OK);

		/* Show info dialog */
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.student_code_added)
				.setNeutralButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						/* Finish when the user has seen the dialog */
						dismissSelf();
					}
				})
				.show();
	}

	private void onError(GsonRequest request, VolleyError error) {
		setInProgress(false);

		// When there is no API response, reason stays null and the generic toast is used.
		APIResponse apiResponse = request.getAPIResponse();
		String reason = (apiResponse != null) ? GsonExtractor.extractString(apiResponse.getJsonResponse(), "err") : null;
		// Only an "err" field equal to "code not found", ignoring case, gets the specific message.
		// For example "Code Not Found" matches, while a missing field or any other text falls
		// through to the generic toast.
		if (reason != null && reason.length() > 0 && reason.equalsIgnoreCase("code not found")) {
			Toast.makeText(getActivity(), R.string.student_code_not_found, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getActivity(), R.string.could_not_add_student_code, Toast.LENGTH_LONG).show();
		}
	}

	private void dismissSelf() {
		KbUtils.hideKeyboard(getActivity(), mStudentCodeField);
		// Finishes the whole host activity rather than popping the form, so the caller sees result
		// code 201 instead of RESULT_OK.
		getActivity().setResult(AccountActivity.RESULT_STUDENT_CODE_ADDED);
		getActivity().finish();
	}
}
