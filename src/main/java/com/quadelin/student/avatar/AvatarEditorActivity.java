/*
 * Shows the avatar editor layout and, on first creation, adds an editor fragment to its frame,
 * passing the element names from the launching intent as arguments.
 */
package com.quadelin.student.avatar;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import com.quadelin.student.BaseActivity;
import com.quadelin.student.R;

public class AvatarEditorActivity extends BaseActivity {
    private final String EDITOR_FRAGMENT_TAG = "EDITOR_FRAGMENT_TAG";

    public static final String CURRENT_AVATAR_ELEMENT_NAMES_EXTRA = "CURRENT_AVATAR_ELEMENT_NAMES_EXTRA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        this.setContentView(R.layout.avatar_editor_activity);

        FragmentManager sfm = this.getSupportFragmentManager();
        AvatarEditorFragment fragment = (AvatarEditorFragment) sfm.findFragmentByTag(EDITOR_FRAGMENT_TAG);
        // Null only when no fragment has this tag, so a recreated activity reuses the restored
        // fragment instead of adding a duplicate.
        if (fragment == null) {
            Bundle args = new Bundle();
            // Null if the caller sent no such extra, and it is passed on unchanged.
            String[] currentAvatarElements = this.getIntent().getStringArrayExtra(CURRENT_AVATAR_ELEMENT_NAMES_EXTRA);
            args.putStringArray(AvatarEditorFragment.CURRENT_AVATAR_ELEMENT_NAMES_ARG, currentAvatarElements);
            fragment = new AvatarEditorFragment();
            fragment.setArguments(args);
            sfm.beginTransaction().add(R.id.frame, fragment, EDITOR_FRAGMENT_TAG).commit();
        }
    }
}
