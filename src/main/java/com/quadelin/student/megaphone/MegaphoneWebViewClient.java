package com.quadelin.student.megaphone;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MegaphoneWebViewClient extends WebViewClient {

    // WebView controller listener
    interface MegaphoneListener {
        void onDismissRequested();
        void onMarkAsReadRequested();
        void onOpenActionUrlRequested();
        void onReceivedError();
        void onPageFinishedLoading();
    }

    // WebView listener
    private MegaphoneListener mListener;

    /**
     * Returns the MegaphoneListener listener attached to this object.
     *
     * @return A MegaphoneListener instance, or <code>null</code> if there is none.
     */
    public MegaphoneListener getListener() {
        return mListener;
    }

    /**
     * Sets the specified object as the MegaphoneListener listener.
     *
     * @param listener MegaphoneListener instance to set, or <code>null</code> to clear the value.
     */
    public void setListener(MegaphoneListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = true;

        if (url.equalsIgnoreCase("inapp://dismiss")) {
            if (mListener != null) {
                mListener.onDismissRequested();
            }
        } else if (url.equalsIgnoreCase("inapp://dismissSave")) {
            if (mListener != null) {
                mListener.onMarkAsReadRequested();
                mListener.onDismissRequested();
            }
        } else if (url.equalsIgnoreCase("inapp://actionUrl")) {
            if (mListener != null) {
                // Order is fixed: the action URL is opened first, then the notification is marked
                // read, then dismissed.
                mListener.onOpenActionUrlRequested();
                mListener.onMarkAsReadRequested();
                mListener.onDismissRequested();
            }
        } else {
            // Every other URL follows the base class's decision.
            handled = super.shouldOverrideUrlLoading(view, url);
        }


        return handled;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (mListener != null) {
            // The WebView may still report onPageFinished after an error, so the listener can get
            // both calls for one load.
            mListener.onReceivedError();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (mListener != null) {
            mListener.onPageFinishedLoading();
        }
    }
}
