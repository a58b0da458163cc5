/*
 * Shows and hides the soft keyboard through InputMethodManager, and classifies editor-action
 * callbacks. Hiding needs a window token, taken from a given view or from the activity's focused
 * view; showing needs a view to target. Apart from hideKeyboard(Activity, View), each method does
 * nothing when the service or view is missing. The four isActionX methods all delegate to
 * isAction, which also accepts a hardware Enter key.
 */
package com.quadelin.student.utils;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

public class KbUtils {
    /**
     * view must be non-null, because its window token is read without a check. Flag 0 hides the
     * keyboard however it was shown.
     */
    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            View currentFocus = activity.getCurrentFocus();

            // With no focused view there is no window token to pass, so the keyboard is left as it
            // is.
            if (currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                                                                   .getWindowToken(), 0);
            }
        }
    }

    public static void showKeyboard(Activity activity) {
        // If nothing has focus, the null check in the overload below turns this call into a no-op.
        showKeyboard(activity, activity.getCurrentFocus());
    }

    public static void showKeyboard(Activity activity, View inputView) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null && inputView != null) {
            // SHOW_IMPLICIT marks this as not an explicit user request, so the system may decline
            // to show the keyboard.
            inputMethodManager.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static boolean isAction(int actionId, KeyEvent keyEvent, int desiredActionId) {
        // IME_NULL arrives for a hardware Enter key, where keyEvent is set. Only ACTION_DOWN
        // counts, so one press triggers once rather than on both down and up. A null keyEvent
        // comes from the soft keyboard's action button.
        final boolean isActionIdMatch = (actionId == EditorInfo.IME_NULL || actionId == desiredActionId);
        final boolean isKeyEventMatch = (keyEvent == null || keyEvent.getAction() == KeyEvent
                .ACTION_DOWN);

        return isActionIdMatch && isKeyEventMatch;
    }

    /**
     * Example: a hardware Enter gives IME_NULL with an ACTION_DOWN event and returns true, while
     * its ACTION_UP returns false; the same holds for Go, Next and Send.
     */
    public static boolean isActionDone(int actionId, KeyEvent keyEvent) {
        return isAction(actionId, keyEvent, EditorInfo.IME_ACTION_DONE);
    }


    public static boolean isActionGo(int actionId, KeyEvent keyEvent) {
        return isAction(actionId, keyEvent, EditorInfo.IME_ACTION_GO);
    }

    public static boolean isActionNext(int actionId, KeyEvent keyEvent) {
        return isAction(actionId, keyEvent, EditorInfo.IME_ACTION_NEXT);
    }

    public static boolean isActionSend(int actionId, KeyEvent keyEvent) {
        return isAction(actionId, keyEvent, EditorInfo.IME_ACTION_SEND);
    }
}
