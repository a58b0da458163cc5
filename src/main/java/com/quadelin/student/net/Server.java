/*
 * Builds server URLs, wraps each call in a GsonRequest and queues it on the single Volley queue
 * this instance owns. Every request goes through exchange, which attaches the still-valid session
 * cookie and the common headers, then wraps the caller's listener. On success, a session cookie in
 * Set-Cookie is stored in the auth manager before the caller is told; on a 401, UnauthorizedError
 * is posted to the application bus before the caller's error callback. The public request methods
 * differ only in path, HTTP method and the JSON body they serialize from a string map.
 */
package com.quadelin.student.net;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.event.UnauthorizedError;
import com.quadelin.student.utils.AppUtils;
import com.quadelin.student.utils.DateUtils;

import java.net.HttpCookie;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central server handler.
 */
public class Server {
    /**
     * Name searched for by parseSessionCookie; only a cookie with exactly this name is stored as
     * the session.
     */
    public static final String SESSION_COOKIE_NAME = "dojo_login.sid";

    /**
     * System property that points the app at another server, e.g. the stand-in on this machine.
     */
    public static final String BASE_URL_PROPERTY = "student.api.url";

    /**
     * Built on the first getCommonHeaders call and reused, so a later locale change never reaches
     * the Accept-Language header.
     */
    private Map<String, String> mCommonHeaders;
    private RequestQueue mRequestQueue;

    /**
     * Creates a new Server instance.
     */
    public Server(Context context) {
        // Volley.newRequestQueue also starts the queue, so requests added in exchange are sent
        // with no further setup.
        mRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Encodes the specified value so that it can be safely included in URL paths, query strings, and fragment
     * identifiers at any component.
     *
     * @param value Value to encode.
     *
     * @return Encoded value.
     */
    private static String URIComponent(String value) {
        // Uri.encode escapes everything except letters, digits and a few unreserved marks, so "a
        // b/c" becomes "a%20b%2Fc" and a value cannot add a path segment.
        return Uri.encode(value);
    }

    /**
     * Parses the specified server Set-Cookie response header value to look for the a cookie with name
     * {@link #SESSION_COOKIE_NAME}.
     *
     * @param cookieHeaderValue Set-Cookie header value.
     *
     * @return A HttpCookie object with session info, or <code>null</code> otherwise.
     */
    @Nullable
    private HttpCookie parseSessionCookie(String cookieHeaderValue) {
        HttpCookie sessionCookie = null;

        // HttpCookie.parse splits a header holding several cookies into a list; it throws
        // IllegalArgumentException on a value it cannot parse.
        List<HttpCookie> cookies = HttpCookie.parse(cookieHeaderValue);
        for (HttpCookie cookie : cookies) {
            // The name comparison is case-sensitive and the first match wins.
            if (SESSION_COOKIE_NAME.equals(cookie.getName())) {
                sessionCookie = cookie;
                break;
            }
        }

        return sessionCookie;
    }

    /**
     * Returns the set of common headers to be attached to most server requests.
     *
     * @return Map with headers to set (header name -> header value).
     */
    @NotNull
    public Map<String, String> getCommonHeaders() {
        if (mCommonHeaders == null) {
            DojoApplication application = DojoApplication.getInstance();

            mCommonHeaders = new HashMap<String, String>();
            // Version name and build code identify the client release to the server.
            mCommonHeaders.put("x-client-version", AppUtils.getAppVersionName(application));
            mCommonHeaders.put("x-client-identifier", "Android-student");
            // The version code is sent as a decimal string, e.g. 42 becomes "42".
            mCommonHeaders.put("x-client-build", String.valueOf(AppUtils.getAppVersionCode(application)));

            // Set the accept language header, taken from the system locale
            String language = Locale.getDefault().getLanguage();
            // Language is a code such as "en"; an empty one, as in the root locale, means no
            // Accept-Language header is sent.
            if ( (language != null) && (language.length() > 0) ) {
                mCommonHeaders.put("Accept-Language", language);
            }
        }

        // The same map instance is handed to every request and copied only when headers are built,
        // so changes to it reach any request not yet sent.
        return mCommonHeaders;
    }

    @NotNull
    private GsonRequest exchange(int method, final String url, String data, final GsonRequest.ResponseListener listener) {
        // The wrapper runs Server's own side effects first and then forwards to the caller's
        // listener, which may be null.
        GsonRequest request = new GsonRequest(method, url, data, new GsonRequest.ResponseListener() {
            @Override
            public void onResponse(GsonRequest req, APIResponse response) {
                // Get the session cookie response
                String cookieHeaderValue = response.getNetworkResponse().headers.get("Set-Cookie");
                if (cookieHeaderValue != null) {
                    HttpCookie sessionCookie = parseSessionCookie(cookieHeaderValue);
                    // A Set-Cookie header without the session cookie leaves the stored session
                    // unchanged.
                    if (sessionCookie != null) {
                        DojoApplication.getInstance().getAuthManager().setSessionCookie(sessionCookie);
                    }
                }

                // Notify the success
                if (listener != null) {
                    listener.onResponse(req, response);
                }
            }

            @Override
            public void onErrorResponse(GsonRequest req, VolleyError error) {

                // If the response code is equal to 401 (Unauthorized) then an UnauthorizedError event is posted
                // to the bus.
                if ( (error.networkResponse != null) && (error.networkResponse.statusCode == 401) ) {
                    // Errors without a network response, such as timeouts, and other status codes
                    // skip this event and only reach the caller's listener.
                    DojoApplication.getInstance().getBus().post(new UnauthorizedError());
                }

                if (listener != null) {
                    listener.onErrorResponse(req, error);
                }
            }
        });

        // Set the session cookie if appropriate
        HttpCookie sessionCookie = DojoApplication.getInstance().getAuthManager().getSessionCookieIfStillValid();
        // With no valid session cookie the request is sent without a Cookie header.
        if (sessionCookie != null) {
            request.setAdditionalCookies(new HttpCookie[]{sessionCookie});
        }

        // Set common request headers
        request.setAdditionalHeaders(getCommonHeaders());

        // Add to the request queue
        mRequestQueue.add(request);

        // The request is already queued when returned; callers can keep it to read getAPIResponse
        // afterwards.
        return request;
    }

    @NotNull
    private String makeServerUrl(String path, String... params) {
        // Parameters are joined with no separator, so callers pass the literal "?", "&" and "/"
        // pieces between values.
        StringBuilder builder = new StringBuilder("");

        // makeServerUrl(path) passes a null array, which this guard turns into an empty suffix.
        if ( (params != null) && (params.length > 0) ) {
            for (int i = 0; i < params.length; i++) {
                builder.append(params[i]);
            }
        }

        // The base URL is read from the student.api.url system property on each call; e.g. path
        // "/api/megaphones/" with params "7", "/seen" gives base + "/api/megaphones/7/seen".
        return System.getProperty(BASE_URL_PROPERTY, "https://student.example") + path + builder.toString();
    }

    @NotNull
    private String makeServerUrl(String path) {
        // The String[] cast makes the varargs array itself null rather than an array holding one
        // null element.
        return makeServerUrl(path, (String[]) null);
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    // Server requests - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public GsonRequest loginUser(String username, String password, final GsonRequest.ResponseListener listener) {
        String url = makeServerUrl("/api/session");

        HashMap<String, String> data = new HashMap<>();
        data.put("email", username);
        data.put("password", password);

        // Map keys are written as given, since the field naming policy only renames object fields,
        // giving {"email":...,"password":...} in HashMap order.
        String jsonData = DojoGson.getInstance().toJson(data);
        return exchange(Request.Method.POST, url, jsonData, listener);
    }

    public GsonRequest getMegaphoneNotifications(final GsonRequest.ResponseListener listener) {
        String appVersion = AppUtils.getAppVersionName(DojoApplication.getInstance());
        String platformVersion = Build.VERSION.RELEASE;

        // Only the values are encoded, so the literal "?appVersion=" and "&platform=" pieces stay
        // intact; e.g. version "2.1 beta" becomes "2.1%20beta".
        String url = makeServerUrl("/api/megaphones?appVersion=", URIComponent(appVersion), "&platform=",
                URIComponent("android"), "&platformVersion=", URIComponent(platformVersion));

        return exchange(Request.Method.GET, url, null, listener);
    }

    public GsonRequest markMegaphoneNotificationAsRead(String notificationId, final GsonRequest.ResponseListener listener) {
        String url = makeServerUrl("/api/megaphones/", URIComponent(notificationId), "/seen");
        // No body is sent, since getBody returns null when the request body is null.
        return exchange(Request.Method.POST, url, null, listener);
    }

    public GsonRequest validateStudentCode(String studentCode, final GsonRequest.ResponseListener listener) {
        String url = makeServerUrl("/api/student/code/", URIComponent(studentCode));
        return exchange(Request.Method.GET, url, null, listener);
    }

    public GsonRequest addStudentCode(String studentId, String studentCode, final GsonRequest.ResponseListener listener) {
        // This path uses the singular "/api/pstudent/", unlike the "/api/pstudents/" paths further
        // down.
        String url = makeServerUrl("/api/pstudent/", URIComponent(studentId), "/redeemCode");

        HashMap<String, String> data = new HashMap<>();
        data.put("code", studentCode);

        String jsonData = DojoGson.getInstance().toJson(data);
        return exchange(Request.Method.POST, url, jsonData, listener);
    }

    public GsonRequest register(String username, String password, String studentCode, final GsonRequest.ResponseListener listener) {
        String url = makeServerUrl("/api/register/student");

        HashMap<String, String> data = new HashMap<>();
        data.put("username", username);
        data.put("password", password);
        data.put("code", studentCode);

        String jsonData = DojoGson.getInstance().toJson(data);
        return exchange(Request.Method.POST, url, jsonData, listener);
    }

    public GsonRequest getStudentInfo(String pstudentId, final GsonRequest.ResponseListener listener) {
        // pstudentId is appended without URIComponent, so it must already be safe to place in a
        // URL path.
        String url = makeServerUrl("/api/pstudents/", pstudentId);
        return exchange(Request.Method.GET, url, null, listener);
    }

    public GsonRequest getStudentConnectedClasses(String pstudentId, final GsonRequest.ResponseListener listener) {
        String url = makeServerUrl("/api/pstudents/", pstudentId, "/classes");
        return exchange(Request.Method.GET, url, null, listener);
    }

    public GsonRequest getStudentAvatarInfo(String pstudentId, final GsonRequest.ResponseListener listener) {
        String url = makeServerUrl("/api/pstudents/", pstudentId, "/avatar");
        return exchange(Request.Method.GET, url, null, listener);
    }

    public GsonRequest putStudentAvatarInfo(String pstudentId, String avatarName, final GsonRequest.ResponseListener listener) {
        // The path is built by concatenation as one piece, so the ID is not encoded here either.
        String url = makeServerUrl("/api/pstudents/"+ pstudentId + "/avatar");

        HashMap<String, String> params = new HashMap<>();
        params.put("image", avatarName);

        String jsonData = DojoGson.getInstance().toJson(params);
        return exchange(Request.Method.PUT, url, jsonData, listener);
    }

    public GsonRequest resetStudentPassword(String accountIdentifier, final GsonRequest.ResponseListener listener) {
        String url = makeServerUrl("/api/studentForgotPassword");

        HashMap<String, String> data = new HashMap<>();
        // The account identifier is sent under the "username" key.
        data.put("username", accountIdentifier);

        String jsonData = DojoGson.getInstance().toJson(data);
        return exchange(Request.Method.POST, url, jsonData, listener);
    }

    // Parent email related

    public GsonRequest addParentEmail(String studentId, String parentEmail, final GsonRequest.ResponseListener listener) {
        // The parent email travels in the JSON body, while only the student ID is placed in the
        // path.
        String url = makeServerUrl("/api/pstudent/", URIComponent(studentId), "/addParent");

        HashMap<String, String> data = new HashMap<>();
        data.put("email", parentEmail);

        String jsonData = DojoGson.getInstance().toJson(data);
        return exchange(Request.Method.POST, url, jsonData, listener);
    }

    // SnapShot related

    public GsonRequest getAwardRecords(String studentId, String schoolClassId, Date fromDate, Date toDate, final GsonRequest.ResponseListener listener) {
        // Formatted dates are later passed through URIComponent, so any ":" or "+" they contain
        // becomes %3A or %2B in the query.
        String fromDateString = DateUtils.getISO8601DateString(fromDate);
        String toDateString = DateUtils.getISO8601DateString(toDate);

        String url = makeServerUrl("/api/pstudents/", URIComponent(studentId), "/classes/", URIComponent(schoolClassId),
                "/awardrecords", "?from=", URIComponent(fromDateString), "&to=", URIComponent(toDateString));

        // The class ID is encoded into the path, and both dates bound the award records requested.
        return exchange(Request.Method.GET, url, null, listener);
    }
}
