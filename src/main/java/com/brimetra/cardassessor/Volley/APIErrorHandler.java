/*
 * Volley error listener that turns a failed request into a single code and message for its
 * Callback. The body is decoded with the charset from the response headers. It is then sorted into
 * the backend format (APIError), an errors-array format (EbayAPIError) or neither. The URL,
 * headers and body given to the constructors are used only to describe the request in crash
 * reports. Those reports are sent when the HTTP status is 500 or the body cannot be parsed as
 * JSON, and always after Callback.onError has been called.
 */
package com.brimetra.cardassessor.Volley;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.GsonBuilder;
import com.instabug.crash.CrashReporting;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class APIErrorHandler implements Response.ErrorListener {

    public static final String TAG = APIErrorHandler.class.getSimpleName();
    public static final int AUTH_TOKEN_EXPIRED_CODE = 101;
    public static final int ASSESSMENT_ERROR_CODE = 323;
    public static final int REFRESH_TOKEN_INVALID_OR_EXPIRED = 106;
    public static final String SERVER_ERROR_MESSAGE = "Something went wrong, please try again later.";
    /**
     * Compared both with the backend's own errorCode and with the HTTP status.
     */
    private static final int SERVER_ERROR_CODE = 500;
    /**
     * Request details kept only for crash reports; each may be null, depending on the constructor
     * used.
     */
    private Map<String, String> mRequestHeaders;
    private JSONObject mRequestBody;
    private String mURL;
    private Callback mCallback;

    public APIErrorHandler(Callback callback) {
        this.mCallback = callback;
    }

    public APIErrorHandler(String url, Callback callback) {
        this.mURL = url;
        this.mCallback = callback;
    }

    public APIErrorHandler(String url, Map<String, String> requestHeaders, Callback callback) {
        this.mURL = url;
        this.mRequestHeaders = requestHeaders;
        this.mCallback = callback;
    }

    public APIErrorHandler(String url, JSONObject requestBody, Callback callback) {
        this.mURL = url;
        this.mRequestBody = requestBody;
        this.mCallback = callback;
    }

    public APIErrorHandler(String url, Map<String, String> requestHeaders, JSONObject requestBody, Callback callback) {
        this.mURL = url;
        this.mRequestHeaders = requestHeaders;
        this.mRequestBody = requestBody;
        this.mCallback = callback;
    }

    /**
     * A missing response, an unparseable body or one of another shape gives code -1 with the
     * generic message. A backend-format body passes on its own code. An errors-array body passes
     * the HTTP status.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            NetworkResponse networkResponse = error.networkResponse;
            String jsonString = null;
            try {
                // The charset comes from the Content-Type header, falling back to utf-8.
                jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                JSONObject errorJsonObject = new JSONObject(jsonString);
                Log.e(TAG, "ERROR : " + jsonString);
                // The backend format needs a success key set to false; a body with success true
                // falls through to the errors check.
                if (errorJsonObject.has("success") && !errorJsonObject.getBoolean("success")) {
                    APIError apiError = new GsonBuilder().create().fromJson(errorJsonObject.toString(), APIError.class);
                    // Example: errorCode 401 passes (401, backend message), while errorCode 500
                    // passes (500, generic message), replacing the server's text.
                    if (apiError.error.errorCode != SERVER_ERROR_CODE) {
                        mCallback.onError(apiError.error.errorCode, apiError.error.errorMessage);
                    } else {
                        mCallback.onError(SERVER_ERROR_CODE, SERVER_ERROR_MESSAGE);
                    }
                } else if (errorJsonObject.has("errors")) {
                    // Example: HTTP 400 with errors [{message "A"}, {message "B"}] gives (400,
                    // "A"); an empty array gives (-1, generic message).
                    EbayAPIError ebayError = new GsonBuilder().create().fromJson(errorJsonObject.toString(), EbayAPIError.class);
                    if (ebayError != null && ebayError.errors != null && ebayError.errors.size() > 0) {
                        mCallback.onError(networkResponse.statusCode, ebayError.errors.get(0).message);
                    } else {
                        mCallback.onError(-1, SERVER_ERROR_MESSAGE);
                    }
                } else {
                    // Any other body shape is a failure with no usable message.
                    mCallback.onError(-1, SERVER_ERROR_MESSAGE);
                }
                // Checks the HTTP status, not the body's code, and runs after the callback
                // whichever branch was taken.
                if (networkResponse.statusCode == SERVER_ERROR_CODE) {
                    String crashMessage = getAPIRequestInStringForm() + System.lineSeparator() + "Response" + System.lineSeparator() + errorJsonObject + System.lineSeparator() + System.lineSeparator();
                    Log.e(TAG, crashMessage);
                    // Each report carries a fresh random UUID as its second argument.
                    CrashReporting.reportException(new APIException(crashMessage), UUID.randomUUID().toString());
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
                //Not able to convert the response string to json object
                String crashMessage = getAPIRequestInStringForm() + System.lineSeparator() + "Response" + System.lineSeparator() + jsonString + System.lineSeparator() + System.lineSeparator();
                mCallback.onError(-1, SERVER_ERROR_MESSAGE);
                CrashReporting.reportException(new APIException(crashMessage), UUID.randomUUID().toString());
            }
        } else {
            // No response at all, as with timeouts or lost connections, gives code -1 and sends no
            // crash report.
            mCallback.onError(-1, SERVER_ERROR_MESSAGE);
        }
    }

    /**
     * Builds the URL, then "Headers" and "Body" sections only when those were supplied. The report
     * is logged and sent to the crash service, so it names the headers and body fields but holds
     * none of their values (tokens, passwords).
     */
    private String getAPIRequestInStringForm() {
        String crashMessage = mURL + System.lineSeparator();
        crashMessage += (mRequestHeaders != null ? System.lineSeparator() + "Headers" + System.lineSeparator() + getRequestHeadersInStringForm() : "");
        // names() lists only the body's keys as a JSON array; an empty body has no names and
        // prints null.
        crashMessage += (mRequestBody != null ? System.lineSeparator() + "Body" + System.lineSeparator() + mRequestBody.names() + System.lineSeparator() : "");
        return crashMessage;
    }

    /**
     * Writes one line per header name, then a blank line.
     */
    private String getRequestHeadersInStringForm() {
        StringBuilder requestHeaders = new StringBuilder();
        for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
            requestHeaders.append(entry.getKey()).append(System.lineSeparator());
        }
        requestHeaders.append(System.lineSeparator());
        return requestHeaders.toString();
    }

    /**
     * code is -1, the backend's errorCode or the HTTP status, as chosen in onErrorResponse.
     */
    public interface Callback {
        void onError(int code, String description);
    }
}
