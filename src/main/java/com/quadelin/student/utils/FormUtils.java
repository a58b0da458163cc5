package com.quadelin.student.utils;

import android.graphics.drawable.TransitionDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

public class FormUtils {
    /**
     * Helper func to test is email is valid.
     * <p/>
     * This func is not the best way to test email when doing something like password reset, because
     * to be good and strict the regex f*ks up and gives non best UX
     *
     * @param input email input value
     */
    public static boolean isEmailStringValid(String input) {
        return (input.length() > 3
                && input.contains("@")
                && !input.endsWith(".") // can't email from ...@mail.com.
                && !input.endsWith("@")
                && !input.contains(" ")
               );
    }

    /**
     * Helper func to check if student code inoput string is valid
     *
     * @param input input field input string
     */
    public static boolean isStudentCodeValid(String input) {
        // Case-insensitive: an "s" plus exactly 6 letters or digits. "sab12cd" passes and "S12345"
        // fails.
        return input.toUpperCase().matches("S[0-9A-Z]{6}");
    }

    public static interface Predicate {
        public boolean isValueValid(String value);
    }

    /**
     * submitButton's background must be a TransitionDrawable, or the cast throws. Becoming valid
     * starts the transition at once. Becoming invalid reverses it only after 800 ms with no
     * further edit, so a brief invalid state while typing does not make the button flicker.
     */
    public static TextWatcher makeTextWatcher(final Button submitButton,
                                              final Predicate predicate) {
        return new TextWatcher() {
            private final int TRANSITION_DURATION = 500;
            private int mChangeCounter;
            private boolean mWasPreviousStateValid = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mChangeCounter++;
                final String text = editable.toString();
                final TransitionDrawable drawable =
                        ((TransitionDrawable) submitButton.getBackground());
                final boolean isValid = predicate.isValueValid(text);
                // Snapshot of the counter; the delayed runnable compares it with the live value to
                // detect later edits.
                final int lastChangeCounter = mChangeCounter;

                if (isValid && !mWasPreviousStateValid) {
                    drawable.startTransition(TRANSITION_DURATION);
                    mWasPreviousStateValid = true;
                } else if (!isValid && mWasPreviousStateValid) {
                    submitButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastChangeCounter == mChangeCounter) {
                                drawable.reverseTransition(TRANSITION_DURATION);
                                mWasPreviousStateValid = false;
                            }
                        }
                    }, TRANSITION_DURATION + 300);
                }
            }
        };
    }
}
