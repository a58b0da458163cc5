package com.quadelin.student.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Request used to handle web request and automatically parsing the result with GSON.
 * <p/>
 * Server errors, when data is returned and is of "application/json" type, are also parsed and becomes available
 * through {@link #getAPIResponse()} (both on success and error).
 */
public class GsonRequest extends Request<APIResponse> {
    private static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Sent as the request Content-Type; getBody encodes with the same charset, so header and bytes
     * agree.
     */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    /**
     * When null, deliverResponse and deliverError do nothing.
     */
    private final ResponseListener mListener;
    private final String mRequestBody;
    /**
     * Set by parseNetworkResponse or parseNetworkError; stays null on errors whose body is missing,
     * empty or not JSON.
     */
    private APIResponse mAPIResponse;
    private HttpCookie[] mAdditionalCookies;
    private Map<String, String> mAdditionalHeaders;

    /**
     * Web request response delivery listener.
     */
    public interface ResponseListener {
        /**
         * Notifies a success in parsing the server response.
         */
        void onResponse(GsonRequest request, APIResponse response);

        /**
         * Notifies an error while retrieving or parsing the server response.
         */
        void onErrorResponse(GsonRequest request, VolleyError error);
    }

    private GsonRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);

        this.mListener = null;
        this.mRequestBody = null;
    }

    /**
     * Creates a new GSON web request.
     */
    public GsonRequest(int method, String url, String requestBody, ResponseListener listener) {
        // Volley's own error listener is null because deliverError is overridden to route errors
        // to mListener.
        super(method, url, null);

        this.mListener = listener;
        this.mRequestBody = requestBody;
    }

    public HttpCookie[] getAdditionalCookies() {
        return mAdditionalCookies;
    }

    public void setAdditionalCookies(HttpCookie[] additionalCookies) {
        this.mAdditionalCookies = additionalCookies;
    }

    public Map<String, String> getAdditionalHeaders() {
        return mAdditionalHeaders;
    }

    public void setAdditionalHeaders(Map<String, String> additionalHeaders) {
        this.mAdditionalHeaders = additionalHeaders;
    }

    @Override
    protected void deliverResponse(APIResponse response) {
        if (mListener != null) {
            mListener.onResponse(this, response);
        }
    }

    @Override
    protected Response<APIResponse> parseNetworkResponse(NetworkResponse response) {
        Response<APIResponse> parsedResponse;

        try {
            // Decodes with the charset named in the Content-Type header, falling back to Volley's
            // default when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            APIResponse apiResponse = DojoGson.getInstance().fromJson(jsonString, APIResponse.class);

            // The raw network response stays attached so callers can read headers such as
            // Set-Cookie.
            apiResponse.setNetworkResponse(response);
            mAPIResponse = apiResponse;

            // The response's cache headers decide Volley's cache entry for this request.
            parsedResponse = Response.success(apiResponse, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            parsedResponse = Response.error(new ParseError(e));
        }

        return parsedResponse;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {

        // Only JSON error bodies are parsed into an APIResponse
        boolean hasHeaders = ((volleyError.networkResponse != null) && (volleyError.networkResponse.headers != null));
        String contentType = (hasHeaders) ? volleyError.networkResponse.headers.get("Content-Type") : null;
        // The content type must start with application/json, and parameters such as charset may
        // follow. The lookup uses the exact key "Content-Type".
        if ((contentType != null) && contentType.matches("^application/json.*")) {
            byte[] data = volleyError.networkResponse.data;

            if (data != null) {
                // Error bodies are decoded with the platform default charset, not the header's
                // charset as on the success path. An empty or malformed body stays unparsed.
                try {
                    APIResponse response = DojoGson.getInstance().fromJson(new String(data), APIResponse.class);
                    if (response != null) {
                        response.setNetworkResponse(volleyError.networkResponse);

                        mAPIResponse = response;
                    }
                } catch (JsonParseException e) {
                    // Left unparsed: the caller gets the plain error.
                }
            }
        }

        // The original error is always returned; the parsed body is exposed only through
        // getAPIResponse.
        return volleyError;
    }

    @Override
    public void deliverError(VolleyError error) {
        if (mListener != null) {
            mListener.onErrorResponse(this, error);
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        // Null means no request body is sent, as for the GET requests built by Server.
        byte[] bytes = null;

        try {
            if (mRequestBody != null) {
                bytes = mRequestBody.getBytes(PROTOCOL_CHARSET);
            }
        } catch (UnsupportedEncodingException e) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET);
        }

        return bytes;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is built on every call. Additional headers are added after Cookie, so a
        // "Cookie" entry among them replaces the session cookie header.
        Map<String, String> headers = new HashMap<String, String>();

        // Add cookies
        List<String> cookieValues = null;
        if (mAdditionalCookies != null) {
            cookieValues = new ArrayList<String>(mAdditionalCookies.length);
            for (HttpCookie cookie : mAdditionalCookies) {
                cookieValues.add(cookie.toString());
            }
        }

        if (cookieValues != null) {
            // Joined in Cookie header form, e.g. two cookies give "a=1; b=2".
            String cookieHeaderValue = TextUtils.join("; ", cookieValues);
            headers.put("Cookie", cookieHeaderValue);
        }

        // Add additional headers
        if (mAdditionalHeaders != null) {
            headers.putAll(mAdditionalHeaders);
        }

        return headers;
    }

    @Nullable
    public APIResponse getAPIResponse() {
        return mAPIResponse;
    }
}
