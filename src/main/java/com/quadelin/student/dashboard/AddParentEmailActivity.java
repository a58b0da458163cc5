/*
 * Collects a parent email, prefilled from PARENT_EMAIL_EXTRA, and sends it through the student
 * controller. The Go key and the submit button both reach onSubmitForm only with non-empty text.
 * onSubmitForm re-validates, locks the form and keeps the request so onDestroy can cancel it.
 * Success sets RESULT_OK and shows a dialog whose OK button closes the activity; failure unlocks
 * the form and shows a toast.
 */
package com.quadelin.student.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.quadelin.student.BaseActivity;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.net.APIResponse;
import com.quadelin.student.net.GsonRequest;
import com.quadelin.student.utils.FormUtils;
import com.quadelin.student.utils.KbUtils;

public class AddParentEmailActivity extends BaseActivity {

	public static final String PARENT_EMAIL_EXTRA = "PARENT_EMAIL_EXTRA";

	/* Content views */
	private View mContentView;
	private EditText mEmailField;
	private Button mSubmitButton;

	/* State */
	private GsonRequest mAddParentEmailRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		/* Set content */
		mContentView = View.inflate(this, R.layout.add_parent_email_activity, null);
		setContentView(mContentView);

		/* Bind views and setup state */
		bindViews();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/* Cancel request if there's one in progress */
		if (mAddParentEmailRequest != null) {
			// Cancelling keeps a late reply from updating views or opening a dialog for a
			// destroyed activity.
			mAddParentEmailRequest.cancel();
		}
	}

	private void bindViews() {
		mEmailField = (EditText) mContentView.findViewById(R.id.email_field);
		mSubmitButton = (Button) mContentView.findViewById(R.id.submit_button);
	}

	private void initViews() {
		String parentEmail = getIntent().getStringExtra(PARENT_EMAIL_EXTRA);
		// A missing extra yields null, which leaves the field empty.
		mEmailField.setText(parentEmail);

		mEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				/* Call submit if ime action is go and the user has entered some text */
				boolean handled = false;
				if (KbUtils.isActionGo(actionId, keyEvent)) {
					if (mEmailField.getText().length() > 0) {
						onSubmitForm();
					} else {
						/* Just hide the kb */
						KbUtils.hideKeyboard(AddParentEmailActivity.this, mEmailField);
					}
					// The Go action is consumed in both branches, so the keyboard's default
					// handling never runs for it.
					handled = true;
				}
				return handled;
			}
		});

		// Hands the submit button and the email predicate to FormUtils' watcher, which runs on
		// each edit.
		mEmailField.addTextChangedListener(FormUtils.makeTextWatcher(mSubmitButton, new FormUtils.Predicate() {
			@Override
			public boolean isValueValid(String value) {
				return FormUtils.isEmailStringValid(value);
			}
		}));

		/* Form submit logic */
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Empty text is ignored here; non-empty text is still checked in onSubmitForm.
				if (mEmailField.getText().length() > 0) {
					onSubmitForm();
				}
			}
		});
	}

	private String getEmailIfValid() {
		/* Clear any previous ui error */
		mEmailField.setError(null);

		/* Present errors if needed */
		String email = mEmailField.getText().toString();
		// Returning null tells onSubmitForm to send nothing; the error shown on the field stays
		// until the next call clears it.
		if (!FormUtils.isEmailStringValid(email)) {
			String msg = getString(R.string.invalid_email);
			mEmailField.setError(msg);
			email = null;
		}

		return email;
	}

	private void setInProgress(boolean inProgress) {
		/* Indeterminate progress */
		setProgressBarIndeterminateVisibility(inProgress);

		/* Disable inputs */
		mSubmitButton.setEnabled(!inProgress);
		// Locking both inputs stops a second submit from replacing mAddParentEmailRequest while
		// one is pending.
		mEmailField.setEnabled(!inProgress);
	}

	private void onSubmitForm() {
		String email = getEmailIfValid();
		if (email != null) {
			setInProgress(true);

			mAddParentEmailRequest = DojoApplication.getInstance().getStudentController().addParentEmail(email, new GsonRequest.ResponseListener() {
				@Override
				public void onResponse(GsonRequest request, APIResponse response) {
					onSuccess();
				}

				@Override
				public void onErrorResponse(GsonRequest request, VolleyError error) {
					onError();
				}
			});
		}
	}

	private void onSuccess() {
		setInProgress(false);
		// The result is set before the dialog, so the caller gets RESULT_OK however the activity
		// ends afterwards.
		setResult(Activity.RESULT_OK);

		/* Show info dialog */
		new AlertDialog.Builder(this)
				.setMessage(R.string.ask_parent_to_check_email)
				.setNeutralButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						/* Finish activity when the user has seen the dialog */
						dismissSelf();
					}
				})
				.show();
	}

	private void onError() {
		setInProgress(false);

		// The form stays filled and is re-enabled, so the user can retry with the same email.
		Toast.makeText(this, R.string.could_not_add_parent_email, Toast.LENGTH_LONG).show();
	}

	private void dismissSelf() {
		KbUtils.hideKeyboard(this, mEmailField);
		finish();
	}
}
