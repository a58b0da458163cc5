/*
 * Covers the avatar editor opened from the dashboard avatar. The editor shows the student's
 * current avatar, steps each body part through its images with wrap-around at both ends, and
 * randomizes. Saving sends a PUT whose body is the five three-digit element names joined by
 * hyphens. A successful save finishes the editor with RESULT_OK, and the dashboard fetches the
 * student again. A failed save keeps the editor open and usable.
 */
package com.quadelin.student.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quadelin.student.AppTest;
import com.quadelin.student.R;
import com.quadelin.student.controller.AvatarController;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class AvatarEditorTest extends AppTest {

    /**
     * Clicking the dashboard avatar starts the editor, which is returned here.
     */
    private static Activity openEditor(Activity dashboard) {
        click(dashboard, R.id.avatar_view);
        return next(dashboard);
    }

    /**
     * Reads which drawable resource the given ImageView was built from, so tests can compare it
     * with R.drawable ids.
     */
    private static int shown(Activity editor, int imageId) {
        return shadowOf(((ImageView) editor.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The editor's launch intent carries the current element names, so reopening the editor after
     * a save reveals what was stored.
     */
    private static String[] names(Activity editor) {
        return editor.getIntent().getStringArrayExtra(AvatarEditorActivity.CURRENT_AVATAR_ELEMENT_NAMES_EXTRA);
    }

    @Test
    public void editorStepsRandomizesAndSavesTheAvatar() {
        Activity dashboard = logIn("alice", "apple123");
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        Activity editor = openEditor(dashboard);

        // Opens on the current avatar 002-003-004-005-006
        assertEquals(R.drawable.avatar_eyes_004, shown(editor, R.id.eyes_image));
        assertEquals(R.drawable.avatar_mouth_005, shown(editor, R.id.mouth_image));

        // Steps wrap around at both ends
        for (int i = 0; i < 4; i++) {
            click(editor, R.id.prev_eyes_button);
        }
        // From eyes 004, four steps back pass 003, 002 and 001 and then wrap to 022, the last eye
        // image. One step forward from there wraps to 001.
        assertEquals(R.drawable.avatar_eyes_022, shown(editor, R.id.eyes_image));
        click(editor, R.id.next_eyes_button);
        assertEquals(R.drawable.avatar_eyes_001, shown(editor, R.id.eyes_image));
        // From mouth 005, ten steps reach 015 and the eleventh wraps to 001, so there are fifteen
        // mouth images.
        for (int i = 0; i < 11; i++) {
            click(editor, R.id.next_mouth_button);
        }
        assertEquals(R.drawable.avatar_mouth_001, shown(editor, R.id.mouth_image));

        click(editor, R.id.randomize_button);
        // Moving the main looper 100 ms ahead lets any delayed work from randomize run before the
        // save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        shadowOf(editor).clickMenuItem(R.id.avatar_menu_save);
        waitUntil("the save", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        returnTo(dashboard, editor);
        // The dashboard fetches the student a second time after the editor returns. Waiting for
        // that second request keeps the reopened editor from showing the old names.
        waitUntil("the reload", () -> server.requests().stream().filter(r -> r.path.equals("/api/pstudents/s1")).count() == 2);
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        String sent = server.requests().stream().filter(r -> r.method.equals("PUT")).findFirst().get().body;
        String saved = String.join("-", names(openEditor(dashboard)));
        assertEquals("{\"image\":\"" + saved + "\"}", sent);
        // Before randomizing, the elements were 002-003-001-001-006, so a different stored value
        // shows that randomize changed at least one part.
        assertNotEquals("002-003-001-001-006", saved);
    }

    @Test
    @Config(qualifiers = "fa")
    public void avatarNameAndImageAddressesKeepAsciiDigitsInAPersianLocale() {
        Activity dashboard = logIn("chloe", "cherry123");
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        Activity editor = openEditor(dashboard);
        click(editor, R.id.next_legs_button);
        shadowOf(editor).clickMenuItem(R.id.avatar_menu_save);
        waitUntil("the save", editor::isFinishing);

        String sent = server.requests().stream().filter(r -> r.method.equals("PUT")).findFirst().get().body;
        // This student starts at all 001, and one legs step changes only the fifth element, to
        // 002.
        assertEquals("{\"image\":\"001-001-001-001-002\"}", sent);
        // Element index 4 maps to file 005, so indexes are zero-based, shifted by one and padded
        // to three digits.
        assertEquals("http://static-student.example/img/avatarmaker/avatar_assets/v2/eyes/005.png",
                AvatarController.getAvatarElementUri(AvatarController.AvatarElementType.EYE, 4).toString());
    }

    @Test
    public void failedSaveShowsToastAndKeepsTheEditor() {
        Activity dashboard = logIn("chloe", "cherry123");
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        Activity editor = openEditor(dashboard);
        assertArrayEquals(new String[]{"001", "001", "001", "001", "001"}, names(editor));
        // Stopping the server before the save makes the PUT fail.
        server.stop();

        click(editor, R.id.next_legs_button);
        shadowOf(editor).clickMenuItem(R.id.avatar_menu_save);
        waitForToast(editor, R.string.could_not_save_avatar);
        assertFalse(editor.isFinishing());
        // After the failure, the progress mask is gone and the controls are enabled again.
        assertEquals(View.GONE, editor.findViewById(R.id.progress_mask).getVisibility());
        assertTrue(editor.findViewById(R.id.randomize_button).isEnabled());
    }
}
