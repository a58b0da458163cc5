package com.quadelin.student;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of every screen: while resumed, the activity is registered on the app's event bus.
 */
public class BaseActivity extends ActionBarActivity {

    @Override
    protected void onResume() {
        super.onResume();
        DojoApplication.getInstance().getBus().register(this);
    }

    @Override
    protected void onPause() {
        DojoApplication.getInstance().getBus().unregister(this);
        super.onPause();
    }
}
