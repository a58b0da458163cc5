/*
 * Stores login state in the app-private "AUTH_PREFS" preferences and turns server answers into
 * listener callbacks. loginUser and registerUser first drop any stored session cookie, then send
 * the request through the app's Server. When the answer arrives they check, in turn, that a
 * still-valid cookie is stored by then, that the role is "student" (login only) and that the body
 * has a non-empty "_id". Only an answer that passes every check stores the username, password and
 * student id. A failed check also drops the cookie, so hasValidSession stays false, and each
 * answer or error reaches exactly one listener callback.
 */
package com.quadelin.student.auth;

import android.content.Context;
import android.content.SharedPreferences;

import cat.mobilejazz.util.GsonExtractor;

import com.android.volley.VolleyError;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.net.APIResponse;
import com.quadelin.student.net.GsonRequest;
import com.quadelin.student.net.Server;

import java.net.HttpCookie;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the user's credentials, student id and session cookie in the app's preferences, and logs
 * in or registers through the Server.
 */
public class AuthManager {
    /**
     * The only role loginUser accepts; any other "role" value ends in onLoginInvalidRole.
     */
    public static final String STUDENT_ROLE = "student";

    private static final String PREFS_NAME = "AUTH_PREFS";
    private static final String USERNAME_KEY = "USERNAME";
    private static final String PASSWORD_KEY = "PASSWORD";
    private static final String STUDENT_ID_KEY = "STUDENT_ID";
    /**
     * The cookie is kept as its value plus an absolute expiry time in milliseconds; its name is
     * rebuilt from Server.SESSION_COOKIE_NAME when it is read.
     */
    private static final String COOKIE_VALUE_KEY = "SESSION_COOKIE_VALUE";
    private static final String COOKIE_EXPIRES_AT_KEY = "SESSION_COOKIE_EXPIRES_AT";

    private final SharedPreferences mPrefs;

    public interface LoginListener {
        void onLoginSuccess(APIResponse apiResponse);
        void onLoginNoSessionCookie();
        void onLoginInvalidRole(String expectedRole, String returnedRole);
        void onLoginMissingUserId();
        void onLoginFailed(APIResponse response);
        void onLoginError(VolleyError error);
    }

    public interface RegistrationListener {
        void onRegistrationSuccess(APIResponse response);
        void onRegistrationFailed(APIResponse response);
        void onRegistrationError(VolleyError error);
        void onRegistrationNoSessionCookie();
        void onRegistrationMissingUserId();
    }

    public AuthManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getUsername() {
        return mPrefs.getString(USERNAME_KEY, null);
    }

    public String getPassword() {
        return mPrefs.getString(PASSWORD_KEY, null);
    }

    public String getStudentId() {
        return mPrefs.getString(STUDENT_ID_KEY, null);
    }

    /**
     * False after clearSession, which removes the password but keeps the username.
     */
    public boolean hasCredentials() {
        return getUsername() != null && getPassword() != null;
    }

    /**
     * Needs both an unexpired cookie and a student id; clearSession removes both, while the failed
     * checks in loginUser remove only the cookie.
     */
    public boolean hasValidSession() {
        return getSessionCookieIfStillValid() != null && getStudentId() != null;
    }

    /**
     * Stores the session cookie with the moment it expires (never, when it has no max age).
     */
    public void setSessionCookie(HttpCookie cookie) {
        // Max age is in seconds, so 3600 at time T gives T + 3,600,000 ms. A max age of 0 stores
        // the current time, which getSessionCookieIfStillValid already treats as expired.
        long maxAge = cookie.getMaxAge();
        long expiresAt = (maxAge < 0) ? Long.MAX_VALUE : System.currentTimeMillis() + maxAge * 1000L;
        mPrefs.edit()
                .putString(COOKIE_VALUE_KEY, cookie.getValue())
                .putLong(COOKIE_EXPIRES_AT_KEY, expiresAt)
                .apply();
    }

    @Nullable
    public HttpCookie getSessionCookieIfStillValid() {
        String value = mPrefs.getString(COOKIE_VALUE_KEY, null);
        // A missing expiry reads as 0, so a value stored without one counts as expired.
        long expiresAt = mPrefs.getLong(COOKIE_EXPIRES_AT_KEY, 0);
        if (value == null || expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        HttpCookie cookie = new HttpCookie(Server.SESSION_COOKIE_NAME, value);
        // Version 0 makes this a plain name=value cookie rather than an RFC 2965 one.
        cookie.setVersion(0);
        return cookie;
    }

    /**
     * Forgets the password, the student id and the session cookie; the username stays to fill the
     * login form.
     */
    public void clearSession() {
        mPrefs.edit()
                .remove(PASSWORD_KEY)
                .remove(STUDENT_ID_KEY)
                .remove(COOKIE_VALUE_KEY)
                .remove(COOKIE_EXPIRES_AT_KEY)
                .apply();
    }

    /**
     * Drops only the cookie and leaves any stored credentials and student id as they were.
     */
    private void clearSessionCookie() {
        mPrefs.edit().remove(COOKIE_VALUE_KEY).remove(COOKIE_EXPIRES_AT_KEY).apply();
    }

    private void storeCredentials(String username, String password, String studentId) {
        mPrefs.edit()
                .putString(USERNAME_KEY, username)
                .putString(PASSWORD_KEY, password)
                .putString(STUDENT_ID_KEY, studentId)
                .apply();
    }

    public GsonRequest loginUser(final String username, final String password, final LoginListener listener) {
        // A login starts a new session: only a cookie from this answer counts.
        clearSessionCookie();

        return DojoApplication.getInstance().getServer().loginUser(username, password, new GsonRequest.ResponseListener() {
            @Override
            public void onResponse(GsonRequest request, APIResponse response) {
                // Both values are read from the answer's JSON body before any check runs.
                String role = GsonExtractor.extractString(response.getJsonResponse(), "role");
                String studentId = GsonExtractor.extractString(response.getJsonResponse(), "_id");

                // The checks run in this order, so a missing cookie is reported even when the role
                // or id is also wrong; with no cookie there is nothing to drop.
                if (getSessionCookieIfStillValid() == null) {
                    listener.onLoginNoSessionCookie();
                } else if (!STUDENT_ROLE.equals(role)) {
                    clearSessionCookie();
                    listener.onLoginInvalidRole(STUDENT_ROLE, role);
                } else if (studentId.length() == 0) {
                    clearSessionCookie();
                    listener.onLoginMissingUserId();
                } else {
                    // This is the only place credentials are written, after every check has
                    // passed.
                    storeCredentials(username, password, studentId);
                    listener.onLoginSuccess(response);
                }
            }

            @Override
            public void onErrorResponse(GsonRequest request, VolleyError error) {
                // A request carrying an APIResponse had a body from the server, which is passed on
                // as a failure; otherwise only the Volley error is available.
                APIResponse apiResponse = request.getAPIResponse();
                if (apiResponse != null) {
                    listener.onLoginFailed(apiResponse);
                } else {
                    listener.onLoginError(error);
                }
            }
        });
    }

    public GsonRequest registerUser(final String username, final String password, String studentCode,
                                    final RegistrationListener listener) {
        clearSessionCookie();

        // Same flow as loginUser, but without the role check.
        return DojoApplication.getInstance().getServer().register(username, password, studentCode, new GsonRequest.ResponseListener() {
            @Override
            public void onResponse(GsonRequest request, APIResponse response) {
                String studentId = GsonExtractor.extractString(response.getJsonResponse(), "_id");

                if (getSessionCookieIfStillValid() == null) {
                    listener.onRegistrationNoSessionCookie();
                } else if (studentId.length() == 0) {
                    clearSessionCookie();
                    listener.onRegistrationMissingUserId();
                } else {
                    // The new student is now logged in.
                    storeCredentials(username, password, studentId);
                    listener.onRegistrationSuccess(response);
                }
            }

            @Override
            public void onErrorResponse(GsonRequest request, VolleyError error) {
                APIResponse apiResponse = request.getAPIResponse();
                if (apiResponse != null) {
                    listener.onRegistrationFailed(apiResponse);
                } else {
                    listener.onRegistrationError(error);
                }
            }
        });
    }
}
