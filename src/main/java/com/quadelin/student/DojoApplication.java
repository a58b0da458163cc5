package com.quadelin.student;

import android.app.Application;

import com.quadelin.student.auth.AuthManager;
import com.quadelin.student.controller.StudentController;
import com.quadelin.student.event.UnauthorizedError;
import com.quadelin.student.net.Server;
import com.quadelin.student.utils.AppUtils;
import com.quadelin.student.utils.DojoHttpDownloader;
import com.quadelin.student.utils.PicassoLruCache;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

/**
 * Application class: holds the app-wide services every screen reaches through getInstance().
 */
public class DojoApplication extends Application {
    private static DojoApplication sInstance;

    private AuthManager mAuthManager;
    private StudentController mStudentController;
    private Server mServer;
    private Bus mBus;
    private Picasso mPicasso;

    public static DojoApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        mAuthManager = new AuthManager(this);
        mStudentController = new StudentController();
        mServer = new Server(this);
        mBus = new Bus();

        // Picasso.with(context) hands out this same instance from now on.
        Picasso.setSingletonInstance(getPicasso());

        // Lives as long as the app, so every UnauthorizedError reaches it.
        mBus.register(this);
    }

    public AuthManager getAuthManager() {
        return mAuthManager;
    }

    public StudentController getStudentController() {
        return mStudentController;
    }

    public Server getServer() {
        return mServer;
    }

    public Bus getBus() {
        return mBus;
    }

    public Picasso getPicasso() {
        if (mPicasso == null) {
            mPicasso = new Picasso.Builder(this)
                    .downloader(new DojoHttpDownloader(this))
                    .memoryCache(new PicassoLruCache(this))
                    .build();
        }
        return mPicasso;
    }

    /**
     * The session has expired: end it as logging out does and start from scratch. Requests that
     * fail together restart the app once, while there is still a session to end.
     */
    @Subscribe
    public void onUnauthorizedError(UnauthorizedError error) {
        if (mAuthManager.getStudentId() != null) {
            mAuthManager.clearSession();
            AppUtils.startFromScratch(this);
        }
    }
}
