/*
 * Hosts the account screen in one frame. On first creation it places the options menu there, and
 * showFormForAddingStudentCode swaps in the student-code form. The fragments report back through
 * this activity's result using the two codes below, and the form drives the indeterminate progress
 * indicator requested here.
 */
package com.quadelin.student.dashboard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.quadelin.student.BaseActivity;
import com.quadelin.student.R;

public class AccountActivity extends BaseActivity {

	static final int RESULT_LOGOUT = 101;
	static final int RESULT_STUDENT_CODE_ADDED = 201;

	public static final String USERNAME_EXTRA = "USERNAME_EXTRA";

	private static final String OPTIONS_FRAGMENT_TAG = "OPTIONS_FRAGMENT_TAG";
	private static final String ADD_STUDENT_CODE_FRAGMENT_TAG = "ADD_STUDENT_CODE_FRAGMENT_TAG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the student-code form later
		// toggles this indicator on the host activity.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.account_activity);

		// Add the AccountOptionsMenuFragment if we weren't reconstructed before
		FragmentManager fm = getSupportFragmentManager();
		AccountOptionsMenuFragment optionsMenuFragment = (AccountOptionsMenuFragment)fm.findFragmentByTag(OPTIONS_FRAGMENT_TAG);
		// After recreation the fragment manager restores the tagged menu, so adding it again would
		// put a second menu in the frame.
		if (optionsMenuFragment == null) {
			AccountOptionsMenuFragment newOptionsMenuFragment = new AccountOptionsMenuFragment();
			fm.beginTransaction().add(R.id.frame, newOptionsMenuFragment, OPTIONS_FRAGMENT_TAG).commit();
		}
	}

	void showFormForAddingStudentCode() {
		// Add the AddStudentCodeFragment, reusing it if it already exists
		FragmentManager fm = getSupportFragmentManager();
		AddStudentCodeFragment fragment = (AddStudentCodeFragment)fm.findFragmentByTag(ADD_STUDENT_CODE_FRAGMENT_TAG);
		if (fragment == null) {
			fragment = new AddStudentCodeFragment();
		}

		FragmentTransaction ft = fm.beginTransaction();
		// Recording the replace on the back stack lets Back restore the options menu instead of
		// leaving the activity.
		ft.addToBackStack(null);
		ft.replace(R.id.frame, fragment, ADD_STUDENT_CODE_FRAGMENT_TAG)
		  .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
		  .commit();
	}

}
