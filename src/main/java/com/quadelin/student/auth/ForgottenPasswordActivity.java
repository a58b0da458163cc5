package com.quadelin.student.auth;

import android.os.Bundle;
import android.view.Window;

import com.quadelin.student.BaseActivity;
import com.quadelin.student.R;

/**
 * Hosts the forgotten password form in R.id.fragment_box.
 */
public class ForgottenPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The form shows its progress through this window feature.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.forgotten_password_activity);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_box, new ForgottenPasswordFragment())
                    .commit();
        }
    }
}
