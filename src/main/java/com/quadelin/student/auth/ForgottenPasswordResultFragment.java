/*
 * Shows a ready-made result text, which may carry styling spans, and offers a button back to the
 * login screen. Instances must come from newInstance, because onCreateView reads the text from the
 * arguments bundle that newInstance fills.
 */
package com.quadelin.student.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quadelin.student.R;

public class ForgottenPasswordResultFragment extends Fragment {

    private static final String RESULT_TEXT_ARG = "RESULT_TEXT_ARG";
    private View mContentView;
    private Button mGoHomeButton;

    public static ForgottenPasswordResultFragment newInstance(CharSequence resultText) {

        Bundle args = new Bundle();
        // Stored as a CharSequence so spans from Html.fromHtml reach the TextView; fragment
        // arguments are also kept when the fragment is recreated.
        args.putCharSequence(RESULT_TEXT_ARG, resultText);

        ForgottenPasswordResultFragment fragment = new ForgottenPasswordResultFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.forgotten_password_result, container, false);
        mGoHomeButton = (Button) mContentView.findViewById(R.id.go_home_button);


        CharSequence resultText = getArguments().getCharSequence(RESULT_TEXT_ARG);

        TextView resultTextView = (TextView) mContentView.findViewById(R.id.result_text_view);
        resultTextView.setText(resultText);


        initViews();

        return mContentView;
    }


    private void goToParentActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // With CLEAR_TOP, if a LoginActivity is already on the task's stack, the activities above
        // it are closed; the host activity is then finished as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    private void initViews() {

        mGoHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToParentActivity();
            }
        });
    }
}
