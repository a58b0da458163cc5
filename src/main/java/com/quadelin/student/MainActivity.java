package com.quadelin.student;

import android.content.Intent;
import android.os.Bundle;

import com.quadelin.student.auth.LoginActivity;
import com.quadelin.student.utils.AppUtils;

/**
 * Launcher: counts the run and hands over to the login screen, which logs in at once from a stored
 * session or shows its form.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.incrementRunCounter(this);

        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
