/*
 * Home screen for a signed-in student: it builds a fixed menu, fetches the student's info and
 * connected classes in parallel, and shows the welcome name, avatar, parent-email state and any
 * megaphone notification. onCreate builds the views and starts both requests. Each success or
 * error callback matches its request by identity, stores the result and calls
 * onStudentRequestFinished, which lowers the loading mask only once both request fields are null.
 * Menu taps open child screens using the stored info, and some of their results start a reload.
 * onResume checks the session and shows pending notifications, onStop cancels in-flight requests,
 * and onRestart reloads if the mask is still up.
 */
package com.quadelin.student.dashboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.quadelin.student.BaseActivity;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.avatar.AvatarEditorActivity;
import com.quadelin.student.controller.StudentClassInfoResponse;
import com.quadelin.student.controller.StudentController;
import com.quadelin.student.controller.StudentInfoResponse;
import com.quadelin.student.event.MegaphoneNotificationAvailable;
import com.quadelin.student.megaphone.MegaphoneFragment;
import com.quadelin.student.megaphone.MegaphoneNotification;
import com.quadelin.student.net.GsonRequest;
import com.quadelin.student.reports.StudentReportsActivity;
import com.quadelin.student.utils.AppUtils;
import com.quadelin.student.utils.UIHelpers;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Implementing the controller's listener interfaces lets the activity pass itself as both the
 * success and the error listener for each fetch. The megaphone interface lets the fragment ask for
 * the container to be shown or dismissed.
 */
public class HomeDashboardActivity extends BaseActivity implements
        MegaphoneFragment.MegaphoneFragmentListener,
        StudentController.StudentInfoResponseListener,
        StudentController.StudentClassesResponseListener,
        StudentController.ErrorResponseListener {

    /*
     * Request code for Intents returning a program result
     */
    private static final int ACCOUNT_OPTIONS_REQ_CODE = 263;
    /**
     * The three codes only need to differ from each other, because onActivityResult compares
     * requestCode against each one. The reports screen is started without a code.
     */
    private static final int PARENT_EMAIL_REQ_CODE = 363;
    private static final int AVATAR_EDITOR_REQ_CODE = 463;

    /*
     * Model
     */
    private boolean mStudentInfoFetched;
    /**
     * Each flag is set true only by a success callback whose request still matches the field.
     * loadStudentInfoFromNetwork resets both, so they describe only the current load.
     */
    private boolean mStudentClassesFetched;
    /**
     * This stays null until the first info success, and the open methods treat null as no data
     * yet. A later load replaces it only on success, so a failed reload keeps the older data.
     */
    private StudentInfoResponse mStudentInfoResponse;
    /**
     * Null until the first classes success; it is passed as it stands to the reports screen.
     */
    private ArrayList<StudentClassInfoResponse> mStudentClassesInfoResponse;

    /*
     * Network
     */
    private GsonRequest mStudentInfoRequest;
    /**
     * A request field is non-null only while its request is in flight. Success, error and onStop
     * each set it to null, and the callbacks compare against it by identity.
     */
    private GsonRequest mStudentClassesRequest;

    /*
     * Views
     */
    private LinearLayout mMainMenuContainer;
    private View mMegaphoneContainer;
    /**
     * Null when no notification fragment is attached.
     */
    private MegaphoneFragment mMegaphoneFragment;
    private View mContentView;
    private TextView mUsernameView;
    private ImageView mAvatarView;
    private View mAddParentEmailMenuButton;
    private View mWaitingForParentEmailMenuButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The indeterminate progress feature must be requested before setContentView, because
        // Android rejects window features once content is set. The views are therefore built first
        // and attached only after the menu is in place.
        super.onCreate(savedInstanceState);

        // Set indeterminate progress bar
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Bind views and fill with data
        this.bindViews();
        this.initViews();
        this.setContentView(mContentView);

        // Show alert to rate app, if needed
        AppUtils.maybeDisplayRatingAlert(HomeDashboardActivity.this);

        // Fetch student info
        this.loadStudentInfoFromNetwork();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if there is a valid session and user data is available
        if (!this.loadUserData()) {
            // Without a valid session, the app restarts from its first screen and the dashboard
            // closes. Because this runs on every resume, a session that ended while another screen
            // was on top is caught on return. The fetch started in onCreate is already under way
            // by then.
            AppUtils.startFromScratch(HomeDashboardActivity.this);
            this.finish();

        } else {
            // A pending megaphone notification is shown only when the session is valid.
            this.maybeDisplayMegaphoneNotification();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A load that onStop cancelled left the mask up; it starts again.
        if (mContentView.findViewById(R.id.loading_mask).getVisibility() == View.VISIBLE) {
            this.loadStudentInfoFromNetwork();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancelled requests are set to null so their late callbacks fail the identity checks. The
        // loading mask is not lowered here, so onRestart knows to load again.
        if (mStudentInfoRequest != null) {
            mStudentInfoRequest.cancel();
            mStudentInfoRequest = null;
        }
        if (mStudentClassesRequest != null) {
            mStudentClassesRequest.cancel();
            mStudentClassesRequest = null;
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // For the account screen, RESULT_LOGOUT closes the dashboard and RESULT_STUDENT_CODE_ADDED
        // reloads student info. Any other code is ignored.
        if (requestCode == ACCOUNT_OPTIONS_REQ_CODE
                && resultCode == AccountActivity.RESULT_LOGOUT) {

            // Leave the dashboard
			this.finish();

        } else if (requestCode == ACCOUNT_OPTIONS_REQ_CODE
                    && resultCode == AccountActivity.RESULT_STUDENT_CODE_ADDED) {

            // Reload student info
            this.loadStudentInfoFromNetwork();

        } else if (requestCode == PARENT_EMAIL_REQ_CODE && resultCode == Activity.RESULT_OK) {

            // Reload student info
            this.loadStudentInfoFromNetwork();
        } else if (requestCode == AVATAR_EDITOR_REQ_CODE && resultCode == Activity.RESULT_OK) {

            // Refresh avatar
            this.loadStudentInfoFromNetwork();
        }
	}

    /*
     * Network
     */
    private void loadStudentInfoFromNetwork() {
        // Raising the mask and clearing both flags makes every load start from the same state. The
        // mask stays up until onStudentRequestFinished sees both request fields null.
        setLoadingMaskVisible(true);
        mStudentInfoFetched = false;
        mStudentClassesFetched = false;

        // The two requests run side by side, and their callbacks may arrive in either order. An
        // earlier pair is replaced here without being cancelled, so its late successes fail the
        // identity checks and are dropped.
        mStudentInfoRequest = DojoApplication.getInstance().getStudentController()
                .fetchStudentInfo(HomeDashboardActivity.this, HomeDashboardActivity.this);

        mStudentClassesRequest = DojoApplication.getInstance().getStudentController()
                .fetchStudentConnectedClasses(HomeDashboardActivity.this, HomeDashboardActivity.this);
    }

    /*
     * View logic
     */
    private void bindViews() {
        // The layout is inflated with no parent and attached by setContentView in onCreate. Later
        // lookups, such as the loading mask and avatar spinner, go through this root.
        mContentView = View.inflate(this, R.layout.home_dashboard, null);

        mMegaphoneContainer = mContentView.findViewById(R.id.megaphone_container);

        mUsernameView = (TextView)mContentView.findViewById(R.id.username_view);
        mAvatarView = (ImageView)mContentView.findViewById(R.id.avatar_view);

        mMainMenuContainer = (LinearLayout)mContentView.findViewById(R.id.main_menu_container);
    }

    private void initViews() {
        this.initMainMenu();

        // Tapping the avatar does the same as the customize-avatar menu item.
        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatarEditorActivity();
            }
        });
    }

    private void initMainMenu() {
        // Items appear in the order they are added: the two parent-email items first, then avatar,
        // reports and account settings.
        final int textColor = getResources().getColor(R.color.text_color_important);

        mAddParentEmailMenuButton = UIHelpers.makeMenuElement(this, R.string.enter_parent_email_title,
                R.string.enter_parent_email_subtitle, R.drawable.icon_waiting_parent_email_missing,
                textColor, Color.WHITE, false);
        mAddParentEmailMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openParentEmailActivity();
            }
        });
        // Both parent-email items start hidden. showStudentInfo decides which of them, if either,
        // to show once student info arrives.
        mAddParentEmailMenuButton.setVisibility(View.GONE);
        mMainMenuContainer.addView(mAddParentEmailMenuButton, UIHelpers.getLayoutParamsForMenuElement(this));

        mWaitingForParentEmailMenuButton = UIHelpers.makeMenuElement(this, R.string.waiting_for_parent_email_title,
                R.string.waiting_for_parent_email_subtitle, R.drawable.icon_waiting_parent_email_checking,
                0xfffeb11b, Color.WHITE, false);
        mWaitingForParentEmailMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openParentEmailActivity();
            }
        });
        mWaitingForParentEmailMenuButton.setVisibility(View.GONE);
        mMainMenuContainer.addView(mWaitingForParentEmailMenuButton, UIHelpers.getLayoutParamsForMenuElement(this));

        // The last three items are always visible. Each opens its screen only after student info
        // has loaded; before that, a tap starts a load.
        ViewGroup customizeAvatarButton = UIHelpers.makeMenuElement(this, R.string.customize_avatar_title,
                0, R.drawable.icon_customize_avatar,
                Color.BLACK, 0xfff5f3f4, true);
        customizeAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatarEditorActivity();
            }
        });
        mMainMenuContainer.addView(customizeAvatarButton, UIHelpers.getLayoutParamsForMenuElement(this));

        ViewGroup checkReportButton = UIHelpers.makeMenuElement(this, R.string.check_reports_title,
                0, R.drawable.icon_check_reports,
                Color.BLACK, 0xfff5f3f4, true);
        checkReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReportsActivity();
            }
        });
        mMainMenuContainer.addView(checkReportButton, UIHelpers.getLayoutParamsForMenuElement(this));

        ViewGroup accountSettingsButton = UIHelpers.makeMenuElement(this, R.string.account_settings_title,
                0, R.drawable.icon_account_settings,
                Color.BLACK, 0xfff5f3f4, true);
        accountSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccountActivity();
            }
        });
        mMainMenuContainer.addView(accountSettingsButton, UIHelpers.getLayoutParamsForMenuElement(this));
    }

    private boolean loadUserData() {
        // This returns false without touching the username view when there is no valid session.
        // Otherwise it sets the welcome text from the stored username, so the name is refreshed on
        // each resume.
        boolean valid = true;

        final boolean hasValidSession = DojoApplication.getInstance().getAuthManager().hasValidSession();
        if (hasValidSession) {
            // Username
            final String username = DojoApplication.getInstance().getAuthManager().getUsername();
            final String usernameText = getString(R.string.welcome_username, username);
            mUsernameView.setText(usernameText);

        } else {
            valid = false;
        }

        return valid;
    }

    private void showStudentInfo() {
        // Only parent status 0 shows a parent-email item. With status 0 and an email of null or
        // "", the add item shows; with status 0 and a non-empty email, the waiting item shows; any
        // other status hides both.
        final int parentStatus = mStudentInfoResponse.getParentStatus();
        final boolean parentEmailPresent = mStudentInfoResponse.getParentEmail() != null
                && mStudentInfoResponse.getParentEmail().length() > 0;

        mAddParentEmailMenuButton.setVisibility((parentStatus == 0 && !parentEmailPresent)
                ? View.VISIBLE : View.GONE);
        mWaitingForParentEmailMenuButton.setVisibility((parentStatus == 0 && parentEmailPresent)
                ? View.VISIBLE : View.GONE);

        // The avatar spinner is hidden on both Picasso success and error, so it never stays up
        // once the image load ends.
        final View progressBar = mContentView.findViewById(R.id.avatar_progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        final Uri avatarUri = Uri.parse(mStudentInfoResponse.getAvatarURL());
        Picasso.with(HomeDashboardActivity.this).load(avatarUri).into(mAvatarView,
                new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void setLoadingMaskVisible(boolean visible) {
        // The title-bar spinner and the full loading mask always change together. onRestart reads
        // the mask's visibility to tell whether onStop cut a load short.
        this.setProgressBarIndeterminateVisibility(visible);
        mContentView.findViewById(R.id.loading_mask).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Start activities
     */
    private void openParentEmailActivity() {
        // Without student info, a tap only starts a new load and opens nothing, so the user must
        // tap again once the data has arrived. The other three open methods behave the same way.
        if (mStudentInfoResponse == null) {
            this.loadStudentInfoFromNetwork();

        } else {
            final Intent parentEmailIntent = new Intent(HomeDashboardActivity.this,
                    AddParentEmailActivity.class);
            parentEmailIntent.putExtra(AddParentEmailActivity.PARENT_EMAIL_EXTRA,
                    mStudentInfoResponse.getParentEmail());
            // On RESULT_OK, onActivityResult reloads student info so the parent-email items
            // reflect the change.
            startActivityForResult(parentEmailIntent, PARENT_EMAIL_REQ_CODE);
        }
    }

    private void openAccountActivity() {
        if (mStudentInfoResponse == null) {
            this.loadStudentInfoFromNetwork();

        } else {
            final Intent accountIntent = new Intent(HomeDashboardActivity.this,
                    AccountActivity.class);
            accountIntent.putExtra(AccountActivity.USERNAME_EXTRA,
                    mStudentInfoResponse.getStudentUsername());
            HomeDashboardActivity.this.startActivityForResult(accountIntent, ACCOUNT_OPTIONS_REQ_CODE);
        }
    }

    private void openReportsActivity() {
        if (mStudentInfoResponse == null) {
            this.loadStudentInfoFromNetwork();

        } else {
            final Intent reportsIntent = new Intent(HomeDashboardActivity.this,
                    StudentReportsActivity.class);
            // Only the info response is checked here. The class list goes in as it stands, which
            // is null if no classes success has been recorded yet.
            reportsIntent.putExtra(StudentReportsActivity.STUDENT_ID_EXTRA,
                    mStudentInfoResponse.getPstudentId());
            reportsIntent.putParcelableArrayListExtra(StudentReportsActivity.STUDENT_CLASSES_EXTRA,
                    mStudentClassesInfoResponse);
            // Started without a request code, so nothing comes back to onActivityResult.
            HomeDashboardActivity.this.startActivity(reportsIntent);
        }
    }

    private void openAvatarEditorActivity() {
        if (mStudentInfoResponse == null) {
            this.loadStudentInfoFromNetwork();

        } else {
            final Intent avatarEditorIntent = new Intent(HomeDashboardActivity.this,
                    AvatarEditorActivity.class);
            avatarEditorIntent.putExtra(AvatarEditorActivity.CURRENT_AVATAR_ELEMENT_NAMES_EXTRA,
                    mStudentInfoResponse.getAvatarElements());
            HomeDashboardActivity.this.startActivityForResult(avatarEditorIntent, AVATAR_EDITOR_REQ_CODE);
        }
    }

    /*
     * Megaphone logic
     */
    private void setMegaphoneContainerVisible(boolean visible) {
        // Devices at Ice Cream Sandwich or later fade the container. Older ones switch its
        // visibility directly, and that path leaves the fragment attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.setMegaphoneContainerVisibleAnimated(visible);

        } else {
            this.setMegaphoneContainerVisiblePlain(visible);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void setMegaphoneContainerVisibleAnimated(final boolean visible) {
        final int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The container is made visible before the fade so that a fade-in can be seen. When
        // hiding, it stays visible until the alpha animation ends.
        mMegaphoneContainer.setVisibility(View.VISIBLE);
        mMegaphoneContainer.animate()
                .setDuration(animationDuration)
                .alpha(visible ? 1f : 0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Visibility is settled and the fragment removed only after the fade ends,
                        // so the notification stays on screen while it fades out.
                        mMegaphoneContainer.setVisibility(visible ? View.VISIBLE : View.GONE);

                        if (!visible && mMegaphoneFragment != null) {
                            // Immediately free the fragment
                            getSupportFragmentManager().beginTransaction()
                                    .remove(mMegaphoneFragment)
                                    .commit();
                            mMegaphoneFragment = null;
                        }
                    }
                });
    }

    private void setMegaphoneContainerVisiblePlain(final boolean visible) {
        mMegaphoneContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showNotification(MegaphoneNotification notification) {
        // Dismiss current notification
        if (mMegaphoneFragment != null) {
            // A notification already on screen is dismissed through the same path the fragment
            // itself uses, before the new fragment is added to the container.
            this.onDismissRequested(mMegaphoneFragment);
        }

        mMegaphoneFragment = MegaphoneFragment.newInstance(notification);
        mMegaphoneFragment.setListener(HomeDashboardActivity.this);

        // Prepare and execute transaction
        getSupportFragmentManager().beginTransaction()
                .add(R.id.megaphone_container, mMegaphoneFragment)
                .commit();
    }

    private void maybeDisplayMegaphoneNotification() {
        // The controller holds the pending notification. This method runs both on resume and on
        // each bus event.
        final MegaphoneNotification notification = DojoApplication.getInstance().getStudentController().getPendingMegaphoneNotification();
        if (notification != null) {
            this.showNotification(notification);
        }
    }

    @Override
    public void onShowRequested(MegaphoneFragment fragment) {
        setMegaphoneContainerVisible(true);
    }

    @Override
    public void onDismissRequested(MegaphoneFragment fragment) {
        setMegaphoneContainerVisible(false);
    }

    @Subscribe
    public void onMegaphoneNotificationAvailable(MegaphoneNotificationAvailable megaphoneNotificationAvailable) {
        // The event object itself is not read; the pending notification is fetched from the
        // controller instead.
        this.maybeDisplayMegaphoneNotification();
    }

    /*
     * Part of response handling logic
     */
    private void onStudentRequestFinished() {
        // Runs after either request ends, but acts only once both request fields are null. That
        // means the mask stays up until the last of the pair reports back, success or error. Each
        // load clears the fetched flags.
        if (mStudentInfoRequest == null && mStudentClassesRequest == null) {
            // A toast appears if either fetch of this load has not succeeded, even when the other
            // one did.
            if (!mStudentInfoFetched || !mStudentClassesFetched) {
                Toast.makeText(HomeDashboardActivity.this, R.string.could_not_fetch_student_info,
                        Toast.LENGTH_LONG).show();
            }
            setLoadingMaskVisible(false);
        }
    }

    /*
     * Implemented interfaces
     */
    @Override
    public void onErrorResponse(GsonRequest request, VolleyError error) {
        // An error clears whichever in-flight field it matches. The finish check then runs in
        // every case and acts only once both fields are null.
        if (request == mStudentInfoRequest) {
            mStudentInfoRequest = null;
        } else if (request == mStudentClassesRequest) {
            mStudentClassesRequest = null;
        }

        this.onStudentRequestFinished();
    }

    @Override
    public void onStudentInfoResponse(GsonRequest request, StudentInfoResponse studentInfo) {
        // A response whose request no longer matches the field is ignored entirely, leaving the
        // stored data and flags alone. That happens when onStop cancelled it or a newer load
        // replaced it.
        if (request == mStudentInfoRequest) {
            mStudentInfoFetched = true;
            mStudentInfoRequest = null;
            mStudentInfoResponse = studentInfo;
            // The views are updated before the finish check, so the menu and avatar show the new
            // data even while the classes request is still pending.
            this.showStudentInfo();
            this.onStudentRequestFinished();
        }
    }

    @Override
    public void onStudentClassesResponse(GsonRequest request,
                                         ArrayList<StudentClassInfoResponse> studentClassesInfo) {
        // This uses the same identity check as the info callback. The class list is stored only
        // for the reports screen and changes nothing on this screen.
        if (request == mStudentClassesRequest) {
            mStudentClassesFetched = true;
            mStudentClassesRequest = null;
            mStudentClassesInfoResponse = studentClassesInfo;
            this.onStudentRequestFinished();
        }
    }
}
