package com.quadelin.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quadelin.student.net.Server;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StudentApiServer;

/**
 * Runs the app under Robolectric against a fresh stand-in server, moving through screens as a user
 * would: each activity is started from the intent the previous one sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();
    private static final Set<Activity> STOPPED = new HashSet<>();
    protected StudentApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new StudentApiServer(0);
        System.setProperty(Server.BASE_URL_PROPERTY, server.getBaseUrl());
    }

    @After
    public void stopServer() throws Exception {
        DojoApplication.getInstance().getServer().getRequestQueue().stop();
        server.stop();
        CONTROLLERS.clear();
        STOPPED.clear();
        // Picasso keeps its singleton in a static, which outlives this test's application.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Runs the main looper until the condition holds, while the network answers. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Like waitUntil, also moving the clock on, for delayed work such as Picasso's batched results. */
    protected static void waitAdvancing(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Closes whatever screens are open, starts the app from its launcher and returns the screen it leads to. */
    protected static Activity startApp() {
        for (ActivityController<?> open : CONTROLLERS.values()) {
            if (!STOPPED.contains(open.get())) {
                open.pause().stop();
            }
            if (!open.get().isDestroyed()) {
                open.destroy();
            }
        }
        CONTROLLERS.clear();
        STOPPED.clear();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        CONTROLLERS.put(main.get(), main);
        return next(main.get());
    }

    /**
     * Starts the activity that the given one asked for last, as the system would: the current
     * screen is paused, the new one comes up, and the old one stops (and is destroyed if finished).
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started by " + from.getClass().getSimpleName(), intent);
        ActivityController<?> fromController = CONTROLLERS.get(from);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (fromController != null) {
                fromController.pause();
            }
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            if (fromController != null) {
                fromController.stop();
                STOPPED.add(from);
                if (from.isFinishing()) {
                    fromController.destroy();
                }
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The finished child hands its result to the parent, which comes back to the front. */
    protected static void returnTo(Activity parent, Activity child) {
        CONTROLLERS.get(child).pause();
        CONTROLLERS.get(parent).restart();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        CONTROLLERS.get(parent).resume();
        STOPPED.remove(parent);
        CONTROLLERS.get(child).stop().destroy();
        STOPPED.add(child);
    }

    /** The user leaves the app and comes back to this screen. */
    protected static void leaveAndReturn(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().restart().resume();
    }

    /** Waits for the activity to start another and starts that one. */
    protected static <T extends Activity> T waitForNext(Activity from) {
        waitUntil("a new screen after " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** Starts the app, fills the login form and submits it; returns the login screen. */
    protected static Activity submitLogin(String username, String password) {
        Activity login = startApp();
        type(login, R.id.username_field, username);
        type(login, R.id.password_field, password);
        click(login, R.id.submit_button);
        return login;
    }

    /** Logs in through the form and returns the dashboard. */
    protected static <T extends Activity> T logIn(String username, String password) {
        return waitForNext(submitLogin(username, password));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the menu row whose title is the given string. */
    protected static void clickMenuRow(Activity activity, int titleId) {
        View title = findText(activity.getWindow().getDecorView(), activity.getString(titleId));
        assertNotNull("no row " + activity.getString(titleId), title);
        View row = title;
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void assertFieldError(Activity activity, int fieldId, int stringId) {
        EditText field = activity.findViewById(fieldId);
        assertEquals(activity.getString(stringId), String.valueOf(field.getError()));
    }

    protected static void waitForToast(Activity activity, int stringId) {
        String expected = activity.getString(stringId);
        waitUntil("toast '" + expected + "'", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }
}
