package com.quadelin.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadelin.student.auth.LoginActivity;

import org.junit.Test;

public class AppStartTest extends AppTest {

    @Test
    public void startShowsTheLoginFormAndCountsARun() {
        Activity login = startApp();

        assertTrue(login instanceof LoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.username_field).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
        assertEquals(1, login.getSharedPreferences("APP_STATS_PREFS_NAME", Context.MODE_PRIVATE)
                .getInt("RUN_COUNT_PREF_KEY", 0));
        printScreen(login);
    }

    /** Prints what the screen shows, for the README's start command. */
    private static void printScreen(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printViews(activity.getWindow().getDecorView());
    }

    private static void printViews(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String shown = textView.getText().length() > 0 ? textView.getText().toString()
                    : "[" + textView.getHint() + "]";
            System.out.println(view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
