/*
 * Builds the account options menu from two UIHelpers rows: one opens the student-code form in the
 * host AccountActivity and one logs out. Logging out clears the stored session and restarts the
 * app from scratch. It then finishes the host with RESULT_LOGOUT so the screen that started it can
 * react.
 */
package com.quadelin.student.dashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.utils.AppUtils;
import com.quadelin.student.utils.UIHelpers;

public class AccountOptionsMenuFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.account_options_menu_fragment, container, false);

		// Both rows share this pale grey background and black text.
		int bgColor = getResources().getColor(R.color.dojo_grey_pale);

		// Add the "Add Student Code" button

		ViewGroup addStudentCodeButton = UIHelpers.makeMenuElement(getActivity(), R.string.add_student_code_label, 0, R.drawable.icon_add_student_code, Color.BLACK, bgColor, false);
		addStudentCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onAddStudentCodeClicked();
			}
		});
		// Rows are appended in order, so the add-code row sits above logout.
		contentView.addView(addStudentCodeButton, UIHelpers.getLayoutParamsForMenuElement(getActivity()));

		// Add the "Logout" button

		ViewGroup logoutButton = UIHelpers.makeMenuElement(getActivity(), R.string.logout_label, 0, R.drawable.icon_logout, Color.BLACK, bgColor, true);
		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onLogoutClicked();
			}
		});
		contentView.addView(logoutButton, UIHelpers.getLayoutParamsForMenuElement(getActivity()));

		return contentView;
	}

	/**
	 * The cast requires the host to be AccountActivity; any other host throws ClassCastException
	 * here.
	 */
	private void onAddStudentCodeClicked() {
		((AccountActivity)getActivity()).showFormForAddingStudentCode();
	}

	public void onLogoutClicked() {
		DojoApplication.getInstance().getAuthManager().clearSession();
		AppUtils.startFromScratch(getActivity());
		// Set before finish so the result reaches the activity that started the account screen.
		getActivity().setResult(AccountActivity.RESULT_LOGOUT);
		getActivity().finish();
	}
}
