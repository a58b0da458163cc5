/*
 * Lets a user edit an avatar made of five elements, each held as an index into a bundled drawable
 * array. Indexes come from the element names in the arguments, or from saved state after
 * recreation, and change through cycling buttons or a delayed randomize. Each change starts a
 * Picasso load of that element's remote image into an image view, the masked view's background or
 * one of its slots, with the bundled drawable at the same index as placeholder and error image.
 * Per-type loading flags drive the spinner; saving turns the indexes into a name, sends it, and
 * finishes with RESULT_OK.
 */
package com.quadelin.student.avatar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.controller.AvatarController;
import com.quadelin.student.net.APIResponse;
import com.quadelin.student.net.GsonRequest;
import com.quadelin.student.utils.ResUtils;
import com.quadelin.student.widget.MaskedMultiImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Random;

public class AvatarEditorFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key for the String array of current avatar element names; onCreate reads it without
     * a null check on getArguments(), so the fragment must be created with an arguments bundle.
     */
    public static final String CURRENT_AVATAR_ELEMENT_NAMES_ARG = "CURRENT_AVATAR_ELEMENT_NAMES_ARG";

    /**
     * Bundle keys under which onSaveInstanceState stores the five current indexes and
     * loadCurrentIndexes reads them back.
     */
    private static final String BODY_INDEX_KEY = "BODY_INDEX_KEY";
    private static final String BODY_COLOR_INDEX_KEY = "BODY_COLOR_INDEX_KEY";
    private static final String EYES_INDEX_KEY = "EYES_INDEX_KEY";
    private static final String MOUTH_INDEX_KEY = "MOUTH_INDEX_KEY";
    private static final String FEET_INDEX_KEY = "FEET_INDEX_KEY";

    /**
     * Slot numbers passed to MaskedMultiImageView.setImageSource: body color images go into slot 0
     * and feet images into slot 1, while the body image is set as the view's background instead.
     */
    private static final int BODY_COLOR_INDEX = 0;
    private static final int FEET_INDEX = 1;

    /**
     * Set by onCreateOptionsMenu and null until then; setProgressIndicatorVisible skips the menu
     * group while it is null.
     */
    private Menu mMenu;
    private View mContentView;

    private View mProgressMask;
    private MaskedMultiImageView mMaskedMultiImageView;

    private Button mRandomizeButton;

    private ImageButton mAvatarBodyButton;
    private ImageButton mAvatarBodyColorButton;

    private ImageButton mPreviousEyesButton;
    private ImageButton mNextEyesButton;

    private ImageButton mPreviousMouthButton;
    private ImageButton mNextMouthButton;

    private ImageButton mPreviousFeetButton;
    private ImageButton mNextFeetButton;

    private ImageView mEyesImageView;
    private ImageView mMouthImageView;

    /**
     * Current selection per element, each an index into the matching resource array below; the
     * cycling and random methods keep it in 0..length-1.
     */
    private int mCurrentBodyIndex;
    private int mCurrentBodyColorIndex;
    private int mCurrentEyesIndex;
    private int mCurrentMouthIndex;
    private int mCurrentFeetIndex;

    /**
     * Bundled drawable resource ids; each array's length sets how many choices getNextIndex and
     * getRandomIndex cycle through, and the entry at an index is the placeholder and error image
     * for the remote image at that index.
     */
    private int[] mBodyResources;
    private int[] mBodyColorResources;
    private int[] mEyesResources;
    private int[] mMouthResources;
    private int[] mFeetResources;

    /**
     * Smaller images for the body and body color buttons; they are only used as placeholders and
     * error images, so an index past their end falls back to the transparent drawable.
     */
    private int[] mBodySmallResources;
    private int[] mBodyColorSmallResources;

    /**
     * Obtained from the application in onCreate and set to null in clearNetworkRequests; the load
     * methods dereference it, so they rely on running between onCreate and onDestroy.
     */
    private Picasso mPicasso;

    /**
     * One flag per AvatarElementType, indexed by ordinal and sized from values() so every type has
     * a slot; a flag is true while that element's image load is pending, and the spinner shows
     * while any flag is true.
     */
    private boolean[] mProgressTracker = new boolean[AvatarController.AvatarElementType.values().length];

    /**
     * Kept so onDestroy can cancel a save still in flight.
     */
    private GsonRequest mUpdateStudentAvatarRequest;

    /**
     * Created lazily by getRandomIndex and reused for later randomizations.
     */
    private Random mRandom;

    /**
     * Picasso keeps only a weak reference to a Target, so these fields hold the custom targets
     * strongly until their loads finish; they also let a newer load or onDestroy cancel the
     * previous one.
     */
    private Target mBodyBackgroundTarget;
    private Target mBodyColorTarget;
    private Target mFeetTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which supplies the save item.
        setHasOptionsMenu(true);

        mPicasso = DojoApplication.getInstance().getPicasso();

        Bundle args = getArguments();
        String[] avatarElementNames = args.getStringArray(CURRENT_AVATAR_ELEMENT_NAMES_ARG);
        // Resource arrays are loaded first so they exist before any index is used; the argument
        // names are then parsed into the five indexes.
        loadAvatarResources();
        loadAvatarIndexesFromElementsArray(avatarElementNames);

        // After recreation the saved indexes overwrite the ones just parsed from the arguments, so
        // edits made before the recreation are kept.
        loadCurrentIndexes(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.avatar_editor_fragment, container, false);

        // bindViews must run before initViews and the loads, since both use the fields it assigns.
        bindViews();

        initViews();

        // Starts remote loads for all five elements right away, showing bundled images until they
        // arrive.
        loadCurrentAvatarImageResources();

        return mContentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.avatar_editor_menu, menu);
        // Kept so progress changes can disable or re-enable the menu group holding the save item.
        mMenu = menu;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(BODY_INDEX_KEY, mCurrentBodyIndex);
        outState.putInt(BODY_COLOR_INDEX_KEY, mCurrentBodyColorIndex);
        outState.putInt(EYES_INDEX_KEY, mCurrentEyesIndex);
        outState.putInt(MOUTH_INDEX_KEY, mCurrentMouthIndex);
        outState.putInt(FEET_INDEX_KEY, mCurrentFeetIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the image targets and any pending save so their callbacks do not reach this
        // fragment after it is destroyed.
        clearNetworkRequests();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // Only the save item is handled here; anything else goes to the default handling.
        if (item.getItemId() == R.id.avatar_menu_save) {
            onSaveClicked();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Body and body color have a single button each, so they only step forward, wrapping to 0
        // after the last choice; the other elements pass true for the next button and false for
        // the previous one.
        if (v == mAvatarBodyButton) {
            changeAvatarBody(true);
        } else if (v == mAvatarBodyColorButton) {
            changeAvatarBodyColor(true);
        } else if (v == mPreviousEyesButton || v == mNextEyesButton) {
            changeAvatarEyes(v == mNextEyesButton);
        } else if (v == mPreviousMouthButton || v == mNextMouthButton) {
            changeAvatarMouth(v == mNextMouthButton);
        } else if (v == mPreviousFeetButton || v == mNextFeetButton) {
            changeAvatarFeet(v == mNextFeetButton);
        }
    }

    private void loadAvatarIndexesFromElementsArray(String[] avatarElementNames) {

        // The controller turns the names into indexes and its five fields are copied as given, so
        // their range depends on the controller.
        AvatarController.AvatarElementIndexes indexes = AvatarController.parseAvatarNameElements(avatarElementNames);

        mCurrentBodyIndex = indexes.bodyIndex;
        mCurrentBodyColorIndex = indexes.bodyColorIndex;
        mCurrentEyesIndex = indexes.eyesIndex;
        mCurrentMouthIndex = indexes.mouthIndex;
        mCurrentFeetIndex = indexes.feetIndex;

    }

    /**
     * Cancels each custom Picasso target and the save request, then drops the Picasso reference.
     */
    private void clearNetworkRequests() {
        if (mBodyBackgroundTarget != null) {
            mPicasso.cancelRequest(mBodyBackgroundTarget);
            mBodyBackgroundTarget = null;
        }

        if (mBodyColorTarget != null) {
            mPicasso.cancelRequest(mBodyColorTarget);
            mBodyColorTarget = null;
        }

        if (mFeetTarget != null) {
            mPicasso.cancelRequest(mFeetTarget);
            mFeetTarget = null;
        }

        if (mUpdateStudentAvatarRequest != null) {
            mUpdateStudentAvatarRequest.cancel();
        }

        mPicasso = null;
    }

    /**
     * Reads seven typed drawable arrays into resource-id arrays through ResUtils; it uses
     * getActivity(), so it must run while the fragment is attached, as it is in onCreate.
     */
    private void loadAvatarResources() {
        mBodyResources = ResUtils.getIntArrayFromDrawableArray(getActivity(), R.array.avatar_body);
        mBodySmallResources = ResUtils.getIntArrayFromDrawableArray(getActivity(), R.array.avatar_body_small);

        mBodyColorResources = ResUtils.getIntArrayFromDrawableArray(getActivity(), R.array.avatar_body_color);
        mBodyColorSmallResources = ResUtils.getIntArrayFromDrawableArray(getActivity(), R.array.avatar_body_color_small);

        mEyesResources = ResUtils.getIntArrayFromDrawableArray(getActivity(), R.array.avatar_eyes);
        mMouthResources = ResUtils.getIntArrayFromDrawableArray(getActivity(), R.array.avatar_mouth);
        mFeetResources = ResUtils.getIntArrayFromDrawableArray(getActivity(), R.array.avatar_feet);
    }

    /**
     * A null bundle means a first creation, so the indexes from the arguments are kept; otherwise
     * each key is read, and Bundle.getInt gives 0 for an absent key.
     */
    private void loadCurrentIndexes(Bundle savedState) {
        if (savedState != null) {
            mCurrentBodyIndex = savedState.getInt(BODY_INDEX_KEY);
            mCurrentBodyColorIndex = savedState.getInt(BODY_COLOR_INDEX_KEY);
            mCurrentEyesIndex = savedState.getInt(EYES_INDEX_KEY);
            mCurrentMouthIndex = savedState.getInt(MOUTH_INDEX_KEY);
            mCurrentFeetIndex = savedState.getInt(FEET_INDEX_KEY);
        }
    }

    /**
     * Reloads every element from the current indexes; used at view creation and after randomizing,
     * and each call raises that element's progress flag.
     */
    private void loadCurrentAvatarImageResources() {
        loadAvatarBodyColor(mCurrentBodyColorIndex);
        loadAvatarBody(mCurrentBodyIndex);
        loadAvatarEyes(mCurrentEyesIndex);
        loadAvatarMouth(mCurrentMouthIndex);
        loadAvatarFeet(mCurrentFeetIndex);
    }

    /**
     * Shows the blocking mask and spinner and disables the menu, packs the five indexes into
     * AvatarElementIndexes, turns them into a name with the controller and sends it; the returned
     * request is stored so onDestroy can cancel it.
     */
    private void onSaveClicked() {
        setFullPageProgressIndicatorVisible(true);

        AvatarController.AvatarElementIndexes avatarElementIndexes = new AvatarController.AvatarElementIndexes();
        avatarElementIndexes.bodyIndex = mCurrentBodyIndex;
        avatarElementIndexes.bodyColorIndex = mCurrentBodyColorIndex;
        avatarElementIndexes.eyesIndex = mCurrentEyesIndex;
        avatarElementIndexes.mouthIndex = mCurrentMouthIndex;
        avatarElementIndexes.feetIndex = mCurrentFeetIndex;

        String avatarName = AvatarController.getAvatarName(avatarElementIndexes);

        mUpdateStudentAvatarRequest = AvatarController.putStudentAvatarInfo(avatarName, new GsonRequest.ResponseListener() {
            @Override
            public void onResponse(GsonRequest request, APIResponse response) {
                onSaveSuccess();
            }

            @Override
            public void onErrorResponse(GsonRequest request, VolleyError error) {
                onSaveError();
            }
        });
    }

    private void onSaveSuccess() {
        // The mask stays visible here, since the activity is finishing; the caller receives
        // RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    private void onSaveError() {
        // Hides the mask and re-enables the menu so the user can retry, then shows a long toast.
        setFullPageProgressIndicatorVisible(false);
        Toast.makeText(getActivity(), R.string.could_not_save_avatar, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up all views in the inflated content; the feet buttons are bound to the legs ids in
     * the layout.
     */
    private void bindViews() {

        mRandomizeButton = (Button) mContentView.findViewById(R.id.randomize_button);

        mProgressMask = mContentView.findViewById(R.id.progress_mask);

        mAvatarBodyButton = (ImageButton) mContentView.findViewById(R.id.avatar_body_button);
        mAvatarBodyColorButton = (ImageButton) mContentView.findViewById(R.id.avatar_body_color_button);

        mPreviousEyesButton = (ImageButton) mContentView.findViewById(R.id.prev_eyes_button);
        mNextEyesButton = (ImageButton) mContentView.findViewById(R.id.next_eyes_button);

        mPreviousMouthButton = (ImageButton) mContentView.findViewById(R.id.prev_mouth_button);
        mNextMouthButton = (ImageButton) mContentView.findViewById(R.id.next_mouth_button);

        mPreviousFeetButton = (ImageButton) mContentView.findViewById(R.id.prev_legs_button);
        mNextFeetButton = (ImageButton) mContentView.findViewById(R.id.next_legs_button);

        mMaskedMultiImageView = (MaskedMultiImageView) mContentView.findViewById(R.id.masked_view);

        mEyesImageView = (ImageView) mContentView.findViewById(R.id.eyes_image);
        mMouthImageView = (ImageView) mContentView.findViewById(R.id.mouth_image);
    }

    /**
     * This fragment handles the element buttons in onClick; the randomize button gets its own
     * listener.
     */
    private void initViews() {

        mAvatarBodyButton.setOnClickListener(this);
        mAvatarBodyColorButton.setOnClickListener(this);

        mPreviousEyesButton.setOnClickListener(this);
        mNextEyesButton.setOnClickListener(this);

        mPreviousMouthButton.setOnClickListener(this);
        mNextMouthButton.setOnClickListener(this);

        mPreviousFeetButton.setOnClickListener(this);
        mNextFeetButton.setOnClickListener(this);

        mRandomizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts randomizeAvatar to run on the view's thread 50 ms later instead of inside
                // the click callback.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        randomizeAvatar();
                    }
                }, 50);
            }
        });
    }

    /**
     * The mask covers the page during a save; the spinner and menu state follow the same flag.
     */
    private void setFullPageProgressIndicatorVisible(boolean visible) {

        mProgressMask.setVisibility(visible ? View.VISIBLE : View.GONE);

        setProgressIndicatorVisible(visible);

    }

    /**
     * The host is cast to ActionBarActivity, so it must be one; a null host, as when a callback
     * arrives after detach, is skipped. While visible is true the save group is disabled, so save
     * cannot be pressed during a load or a save.
     */
    private void setProgressIndicatorVisible(boolean visible) {

        ActionBarActivity parent = (ActionBarActivity) getActivity();

        if (parent != null) {
            parent.setSupportProgressBarIndeterminateVisibility(visible);

            if (mMenu != null) {
                mMenu.setGroupEnabled(R.id.avatar_menu_group, !visible);
            }
        }

    }

    /**
     * Returns true as soon as one flag is set; an all-false array gives false.
     */
    private boolean isInProgress() {

        boolean result = false;

        for (boolean progress : mProgressTracker) {
            if (progress) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Marks this element type as loading and refreshes the spinner and menu from the whole
     * tracker.
     */
    private void incrementProgressCounter(AvatarController.AvatarElementType avatarElementType) {

        mProgressTracker[avatarElementType.ordinal()] = true;

        setProgressIndicatorVisible(isInProgress());

    }

    /**
     * Clears this type's flag; the spinner hides only once no other type is still flagged.
     */
    private void decrementProgressCounter(AvatarController.AvatarElementType avatarElementType) {

        mProgressTracker[avatarElementType.ordinal()] = false;

        setProgressIndicatorVisible(isInProgress());

    }

    /**
     * Loads the body twice: the small image into the body button and the full image as the masked
     * view's background, each flagged under its own type, BODY_SMALL and BODY.
     */
    private void loadAvatarBody(int index) {

        // Cancels the button's previous load so an image for an older index cannot arrive after
        // this one.
        mPicasso.cancelRequest(mAvatarBodyButton);
        incrementProgressCounter(AvatarController.AvatarElementType.BODY_SMALL);

        Uri avatarBodyUri = AvatarController.getAvatarElementUri(AvatarController.AvatarElementType.BODY_SMALL, index);

        // The bundled drawable at the same index serves as placeholder and error image, or the
        // transparent drawable when the index is past that array's end.
        mPicasso.load(avatarBodyUri)
                .error(getImageResourceOrTransparent(mBodySmallResources, index))
                .placeholder(getImageResourceOrTransparent(mBodySmallResources, index))
                .into(mAvatarBodyButton, new Callback() {
                    // Both outcomes clear the flag, so a failed download still ends the spinner.
                    @Override
                    public void onSuccess() {
                        decrementProgressCounter(AvatarController.AvatarElementType.BODY_SMALL);
                    }

                    @Override
                    public void onError() {
                        decrementProgressCounter(AvatarController.AvatarElementType.BODY_SMALL);
                    }
                });

        // A previous target whose load has not finished is cancelled so it cannot overwrite the
        // background for the new index.
        if (mBodyBackgroundTarget != null) {
            mPicasso.cancelRequest(mBodyBackgroundTarget);
        }

        mBodyBackgroundTarget = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Wrapping the bitmap with the activity's resources gives the drawable the screen
                // density.
                mMaskedMultiImageView.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), bitmap));
                decrementProgressCounter(AvatarController.AvatarElementType.BODY);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mMaskedMultiImageView.setBackgroundDrawable(errorDrawable);
                decrementProgressCounter(AvatarController.AvatarElementType.BODY);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Shows the bundled placeholder as background while the download runs.
                mMaskedMultiImageView.setBackgroundDrawable(placeHolderDrawable);
            }
        };

        // Raised before into(), because on a memory-cache hit Picasso delivers the bitmap inside
        // into(), and the callback's clear must come after this set.
        incrementProgressCounter(AvatarController.AvatarElementType.BODY);

        Uri avatarBackgroundUri = AvatarController.getAvatarElementUri(AvatarController.AvatarElementType.BODY, index);
        mPicasso.load(avatarBackgroundUri)
                .error(getImageResourceOrTransparent(mBodyResources, index))
                .placeholder(getImageResourceOrTransparent(mBodyResources, index))
                .into(mBodyBackgroundTarget);

    }

    /**
     * Same pattern as the body: the small image goes into the body color button and the full image
     * into slot BODY_COLOR_INDEX of the masked view.
     */
    private void loadAvatarBodyColor(int index) {

        mPicasso.cancelRequest(mAvatarBodyColorButton);
        incrementProgressCounter(AvatarController.AvatarElementType.BODY_COLOR_SMALL);

        Uri avatarBodyColorUri = AvatarController.getAvatarElementUri(AvatarController.AvatarElementType.BODY_COLOR_SMALL, index);

        mPicasso.load(avatarBodyColorUri)
                .error(getImageResourceOrTransparent(mBodyColorSmallResources, index))
                .placeholder(getImageResourceOrTransparent(mBodyColorSmallResources, index))
                .into(mAvatarBodyColorButton, new Callback() {
                    @Override
                    public void onSuccess() {
                        decrementProgressCounter(AvatarController.AvatarElementType.BODY_COLOR_SMALL);
                    }

                    @Override
                    public void onError() {
                        decrementProgressCounter(AvatarController.AvatarElementType.BODY_COLOR_SMALL);
                    }
                });

        if (mBodyColorTarget != null) {
            mPicasso.cancelRequest(mBodyColorTarget);
        }

        mBodyColorTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                mMaskedMultiImageView.setImageSource(bitmap, BODY_COLOR_INDEX);
                decrementProgressCounter(AvatarController.AvatarElementType.BODY_COLOR);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // The error and placeholder drawables come from the resource arrays and are cast
                // to BitmapDrawable, so those resources must decode to bitmaps for the slot to
                // receive one.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) errorDrawable;
                mMaskedMultiImageView.setImageSource(bitmapDrawable.getBitmap(), BODY_COLOR_INDEX);
                decrementProgressCounter(AvatarController.AvatarElementType.BODY_COLOR);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) placeHolderDrawable;
                mMaskedMultiImageView.setImageSource(bitmapDrawable.getBitmap(), BODY_COLOR_INDEX);
            }
        };

        incrementProgressCounter(AvatarController.AvatarElementType.BODY_COLOR);

        Uri avatarBackgroundUri = AvatarController.getAvatarElementUri(AvatarController.AvatarElementType.BODY_COLOR, index);

        mPicasso.load(avatarBackgroundUri)
                .error(getImageResourceOrTransparent(mBodyColorResources, index))
                .placeholder(getImageResourceOrTransparent(mBodyColorResources, index))
                .into(mBodyColorTarget);

    }

    /**
     * Eyes and mouth load straight into their image views, with the view callback clearing the
     * flag on success or error.
     */
    private void loadAvatarEyes(int index) {

        mPicasso.cancelRequest(mEyesImageView);
        incrementProgressCounter(AvatarController.AvatarElementType.EYE);

        Uri avatarEyeUri = AvatarController.getAvatarElementUri(AvatarController.AvatarElementType.EYE, index);

        mPicasso.load(avatarEyeUri)
                .error(getImageResourceOrTransparent(mEyesResources, index))
                .placeholder(getImageResourceOrTransparent(mEyesResources, index))
                .into(mEyesImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        decrementProgressCounter(AvatarController.AvatarElementType.EYE);
                    }

                    @Override
                    public void onError() {
                        decrementProgressCounter(AvatarController.AvatarElementType.EYE);
                    }
                });

    }

    private void loadAvatarMouth(int index) {

        mPicasso.cancelRequest(mMouthImageView);
        incrementProgressCounter(AvatarController.AvatarElementType.MOUTH);

        Uri avatarMouthUri = AvatarController.getAvatarElementUri(AvatarController.AvatarElementType.MOUTH, index);

        mPicasso.load(avatarMouthUri)
                .error(getImageResourceOrTransparent(mMouthResources, index))
                .placeholder(getImageResourceOrTransparent(mMouthResources, index))
                .into(mMouthImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        decrementProgressCounter(AvatarController.AvatarElementType.MOUTH);
                    }

                    @Override
                    public void onError() {
                        decrementProgressCounter(AvatarController.AvatarElementType.MOUTH);
                    }
                });

    }

    /**
     * Feet have only the full image, sent through a target into slot FEET_INDEX; no button shows a
     * small feet image.
     */
    private void loadAvatarFeet(int index) {

        if (mFeetTarget != null) {
            mPicasso.cancelRequest(mFeetTarget);
        }

        mFeetTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                mMaskedMultiImageView.setImageSource(bitmap, FEET_INDEX);
                decrementProgressCounter(AvatarController.AvatarElementType.FEET);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) errorDrawable;
                mMaskedMultiImageView.setImageSource(bitmapDrawable.getBitmap(), FEET_INDEX);
                decrementProgressCounter(AvatarController.AvatarElementType.FEET);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) placeHolderDrawable;
                mMaskedMultiImageView.setImageSource(bitmapDrawable.getBitmap(), FEET_INDEX);
            }
        };

        // As with the body, the flag is set before into() so a synchronous cache hit clears it in
        // the right order.
        incrementProgressCounter(AvatarController.AvatarElementType.FEET);

        Uri avatarFeetUri = AvatarController.getAvatarElementUri(AvatarController.AvatarElementType.FEET, index);
        mPicasso.load(avatarFeetUri)
                .error(getImageResourceOrTransparent(mFeetResources, index))
                .placeholder(getImageResourceOrTransparent(mFeetResources, index))
                .into(mFeetTarget);

    }

    /**
     * Only the upper end is checked: for an array of length 5, index 4 returns the fifth id and
     * index 7 returns R.drawable.transparent.
     */
    private int getImageResourceOrTransparent(int[] imageResources, int index) {
        int result;
        if (index < imageResources.length) {
            result = imageResources[index];
        } else {
            result = R.drawable.transparent;
        }
        return result;
    }

    /**
     * Steps one forward or back and wraps. With length 5, from 4 forward gives 5 % 5 = 0; from 0
     * back gives -1 % 5, which is -1 in Java, so 5 is added to give 4. An empty array makes the
     * modulo throw ArithmeticException.
     */
    private int getNextIndex(int[] elementArray, int currentIndex, boolean isIncreasing) {
        int increment = (isIncreasing) ? 1 : -1;
        int nextIndex = (currentIndex + increment) % elementArray.length;
        if (nextIndex < 0) {
            nextIndex += elementArray.length;
        }
        return nextIndex;
    }

    /**
     * Each change method stores the new index before loading, so onSaveInstanceState and save see
     * the selection while its image is still loading.
     */
    private void changeAvatarBody(boolean isIncreasing) {
        mCurrentBodyIndex = getNextIndex(mBodyResources, mCurrentBodyIndex, isIncreasing);
        loadAvatarBody(mCurrentBodyIndex);
    }

    private void changeAvatarBodyColor(boolean isIncreasing) {
        mCurrentBodyColorIndex = getNextIndex(mBodyColorResources, mCurrentBodyColorIndex, isIncreasing);
        loadAvatarBodyColor(mCurrentBodyColorIndex);
    }

    private void changeAvatarEyes(boolean isIncreasing) {
        mCurrentEyesIndex = getNextIndex(mEyesResources, mCurrentEyesIndex, isIncreasing);
        loadAvatarEyes(mCurrentEyesIndex);
    }

    private void changeAvatarMouth(boolean isIncreasing) {
        mCurrentMouthIndex = getNextIndex(mMouthResources, mCurrentMouthIndex, isIncreasing);
        loadAvatarMouth(mCurrentMouthIndex);
    }

    private void changeAvatarFeet(boolean isIncreasing) {
        mCurrentFeetIndex = getNextIndex(mFeetResources, mCurrentFeetIndex, isIncreasing);
        loadAvatarFeet(mCurrentFeetIndex);
    }

    /**
     * Returns a uniform index in 0..length-1; Random.nextInt throws IllegalArgumentException for
     * an empty array.
     */
    private int getRandomIndex(int[] resourceArray) {
        if (mRandom == null) {
            mRandom = new Random();
        }
        return mRandom.nextInt(resourceArray.length);
    }

    /**
     * Picks all five indexes independently, then reloads everything; each load cancels its
     * element's previous request.
     */
    private void randomizeAvatar() {
        mCurrentBodyIndex = getRandomIndex(mBodyResources);
        mCurrentBodyColorIndex = getRandomIndex(mBodyColorResources);
        mCurrentEyesIndex = getRandomIndex(mEyesResources);
        mCurrentMouthIndex = getRandomIndex(mMouthResources);
        mCurrentFeetIndex = getRandomIndex(mFeetResources);

        loadCurrentAvatarImageResources();
    }

}
