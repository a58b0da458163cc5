package com.quadelin.student.megaphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;

/**
 * Shows a megaphone notification in a WebView and forwards the page's show, dismiss, mark-as-read
 * and action requests to its listener.
 */
public class MegaphoneFragment extends Fragment implements MegaphoneWebViewClient.MegaphoneListener {

    private static final String NOTIFICATION_ARG = "NOTIFICATION_ARG";

    // Notification data
    private MegaphoneNotification mNotification;

    // WebView
    private WebView mWebView;
    private boolean mLoadFailed;

    /**
     * Creates a new instance of the MegaphoneFragment.
     *
     * @param notification Megaphone notification to display.
     * @return A MegaphoneFragment instance.
     */
    public static MegaphoneFragment newInstance(MegaphoneNotification notification) {
        // The notification travels in the arguments bundle, which the framework restores when the
        // fragment is re-created, so it survives rotation and process restore.
        Bundle args = new Bundle(1);
        args.putParcelable(NOTIFICATION_ARG, notification);

        MegaphoneFragment fragment = new MegaphoneFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires creation through newInstance: without arguments getArguments() is null and this
        // throws.
        mNotification = getArguments().getParcelable(NOTIFICATION_ARG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.megaphone_fragment, container, false);

        MegaphoneWebViewClient client = new MegaphoneWebViewClient();
        client.setListener(this);

        mWebView = (WebView) contentView.findViewById(R.id.webview);
        // All touches are swallowed until onPageFinishedLoading removes this listener, so the user
        // cannot act on a half-loaded page.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;    // Avoid any touch action while the webview is loading
            }
        });
        mWebView.setWebViewClient(client);

        // Enable JavaScript Support
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.loadUrl(mNotification.getStartUrl());

        return contentView;
    }

    private MegaphoneFragmentListener mListener;

    public MegaphoneFragmentListener getListener() {
        return mListener;
    }

    public void setListener(MegaphoneFragmentListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onDismissRequested() {
        if (mListener != null) {
            mListener.onDismissRequested(this);
        }
    }

    /**
     * A load error is handled like a dismiss request, so a failing page closes instead of being
     * shown, even when the WebView then reports the page finished.
     */
    @Override
    public void onReceivedError() {
        mLoadFailed = true;
        if (mListener != null) {
            mListener.onDismissRequested(this);
        }
    }

    @Override
    public void onMarkAsReadRequested() {
        DojoApplication.getInstance().getStudentController().markNotificationAsRead(mNotification);
    }

    @Override
    public void onOpenActionUrlRequested() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mNotification.getActionUrl()));
        startActivity(browserIntent);
    }

    @Override
    public void onPageFinishedLoading() {
        // Touches stay blocked for a further 800 ms after the load finishes, then the listener is
        // removed.
        mWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView.setOnTouchListener(null);
            }
        }, 800);

        // This is the only place a show is requested, so the fragment appears only once its page
        // has loaded without an error.
        if (mListener != null && !mLoadFailed) {
            mListener.onShowRequested(this);
        }
    }


    /**
     * Interface for listening to MegaphoneFragment show and dismiss requests.
     */
    public interface MegaphoneFragmentListener {
        void onShowRequested(MegaphoneFragment fragment);
        void onDismissRequested(MegaphoneFragment fragment);
    }

}
