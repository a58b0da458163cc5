/*
 * Hosts the registration steps in a single frame. It starts on the student code form and swaps in
 * the registration form or the parent email form when its public launchers are called. Each later
 * step is put on the back stack, so Back returns to the previous step. The action bar shows the Up
 * affordance.
 */
package com.quadelin.student.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;

import com.quadelin.student.BaseActivity;
import com.quadelin.student.R;

public class RegisterActivity extends BaseActivity {

    private View mContentView;
    private final String STUDENT_CODE_FRAGMENT_TAG = "STUDENT_CODE_FRAGMENT_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before setContentView; RegisterParentEmailFragment turns this spinner on and
        // off through setSupportProgressBarIndeterminateVisibility.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContentView = View.inflate(this, R.layout.register_activity, null);
        setContentView(mContentView);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so a new one is created only when none is found, which avoids a duplicate.
        StudentCodeFormFragment fragment = (StudentCodeFormFragment)fm.findFragmentByTag(STUDENT_CODE_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = StudentCodeFormFragment.newInstance();
            fm.beginTransaction()
                    .replace(R.id.frame, fragment, STUDENT_CODE_FRAGMENT_TAG)
                    .commit();
        }
    }


    private void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // These later steps get no tag and go on the back stack, unlike the first fragment, which
        // is the base of the stack.
        fm.beginTransaction()
                .replace(R.id.frame, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }


    // ------------------------------------ //
    // Fragment launchers
    // ------------------------------------ //

    public void showRegistrationForm(String studentCode, String studentId, String avatarUrl) {
        RegistrationFormFragment fragment = RegistrationFormFragment.newInstance(studentCode, studentId, avatarUrl);
        showFragment(fragment);
    }

    public void showParentEmailRegistrationFragment() {
        RegisterParentEmailFragment fragment = RegisterParentEmailFragment.newInstance();
        showFragment(fragment);
    }

}
