/*
 * Sends the app's HTTP calls (GET, POST, PUT, DELETE, PATCH and multipart upload) through one
 * shared Volley request queue and reports each outcome to an OnResultListener. Each method builds
 * a request, gives it headers, the same retry policy and the caller's tag, then queues it and
 * returns at once. The response arrives later through a listener that turns the body into a
 * JSONObject. Some methods require the body's success field to be true before calling onSuccess,
 * and others pass any parsed body on. HTTP and network failures go through APIErrorHandler to
 * listener.onError, and the tag lets cancelRequests drop calls that are still pending.
 */
package com.brimetra.cardassessor.Volley;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.FileInfo;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every APIOperations method here is asynchronous, so a caller sees its result only in the
 * listener, never on return. Each listener call is guarded by a null check, so passing a null
 * listener sends the request and discards the outcome.
 */
public class VolleyAPI implements APIOperations{

    /**
     * Header name for the app token. Every request method here adds it except the form-encoded
     * postAsyncTask, which sends the caller's headers unchanged.
     */
    private static final String APP_TOKEN_KEY = "x-app-token";
    private static final String APP_TOKEN_VALUE = "YOUR_APP_TOKEN";

    /**
     * Created on the first getInstance call and reused after that, so all requests share one queue
     * and cancelRequests reaches requests queued from any caller.
     */
    private static VolleyAPI volleyAPI = null;
    /**
     * Built once in the constructor and never replaced; every method adds its request here.
     */
    private RequestQueue mRequestQueue = null;

    /**
     * Private so the only instance comes from getInstance. The HurlStack gets
     * CommonUtils.getApiUrl as its URL rewriter, so every apiURL passed to these methods goes
     * through that method just before its connection opens. Volley.newRequestQueue also starts the
     * queue's dispatcher threads, so requests run as soon as they are added.
     */
    private VolleyAPI(){
        mRequestQueue = Volley.newRequestQueue(BrimeTraApplication.getAppContext(), new HurlStack(CommonUtils::getApiUrl));
    }

    /**
     * The constructor reads the application context, so the application must be created before the
     * first call.
     */
    public static VolleyAPI getInstance(){
        if(volleyAPI == null){
            volleyAPI = new VolleyAPI();
        }
        return volleyAPI;
    }

    /**
     * GETs apiURL with no body and passes the parsed JSON object to onSuccess only when its
     * success field is true. Only the app token is sent as a header.
     */
    @Override
    public void getAsynTask(String requestTag, String apiURL, final OnResultListener resultListener) {

        JSONRequest jsObjRequest = new JSONRequest(Request.Method.GET, apiURL, null, response -> {
            // A null parsed body counts as a failure with code -1 and is not passed on.
            if (response == null) {

                if (resultListener != null)
                    resultListener.onError(-1, "Something went wrong, please try again later.");

                return;
            }

            try {
                Log.d(requestTag, "getAsynTask() RESPONSE = " + response.toString());

                // onSuccess only sees bodies whose success field is true. A false or missing value
                // becomes error -1 with a generic message, so the server's own failure details are
                // not passed to the listener.
                if (response.has("success")) {
                    // getBoolean accepts a JSON boolean or the strings "true" and "false" in any
                    // case. Any other value throws JSONException.
                    boolean isSuccess = response.getBoolean("success");

                    if (isSuccess) {
                        if (resultListener != null)
                            resultListener.onSuccess(response);
                    } else {
                        if (resultListener != null)
                            resultListener.onError(-1, "Something went wrong, please try again later.");
                    }
                } else {
                    if (resultListener != null)
                        resultListener.onError(-1, "Something went wrong, please try again later.");
                }
            } catch (JSONException e) {
                // A non-boolean success value lands here; the trace is printed and the listener
                // gets no callback for this request.
                e.printStackTrace();
            }
        }, new APIErrorHandler(apiURL, (responseCode, message) -> {
            if (resultListener != null)
                resultListener.onError(responseCode, message);
        })) {
            /**
             * Passing some request headers*
             */
            @Override
            public Map<String, String> getHeaders() {
                // A new map on each call, so the header set is always exactly the app token, even
                // if getHeaders runs again on a retry.
                HashMap<String, String> headers = new HashMap<>();
                headers.put(APP_TOKEN_KEY, APP_TOKEN_VALUE);

                return headers;
            }
        };

        // DefaultRetryPolicy takes the initial timeout in ms, the number of retries and the
        // backoff multiplier. Each retry adds the current timeout times the multiplier, so with
        // 40000, 3 and 1 the attempts wait 40 s, 80 s, 160 s and 320 s. That is four attempts and
        // up to 600 s before the error callback runs.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));

        // The tag groups this request for cancelRequests. A cancelled request reaches neither the
        // success listener nor the error handler.
        jsObjRequest.setTag(requestTag);
        // Adding request to request queue
        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Uses a StringRequest and parses the text itself, so a body that is not valid JSON reaches
     * onError(-1) here instead of only being logged.
     */
    @Override
    public void getAsynTask(String requestTag, String apiURL, final Map<String, String> param, final OnResultListener resultListener) {

        // Volley sends no body with a GET and never reads getParams for it, so the parameters go
        // into the query string.
        Uri.Builder urlWithParams = Uri.parse(apiURL).buildUpon();
        // param must be non-null, and an empty map leaves the URL unchanged. appendQueryParameter
        // percent-encodes each key and value, so apiURL "cards" with {q: "a b"} becomes
        // "cards?q=a%20b". The map's iteration order sets the order of the parameters.
        for (Map.Entry<String, String> entry : param.entrySet()) {
            urlWithParams.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlWithParams.toString(),
                new Response.Listener<String>(){

                    @Override
                    public void onResponse(String response) {
                        if (response == null) {
                            if (resultListener != null)
                                resultListener.onError(-1, "Something went wrong, please try again later.");

                            return;
                        }

                        try {
                            Log.d(requestTag, "getAsynTask() RESPONSE = " + response);

                            // Throws JSONException for text that is not a JSON object, such as a
                            // bare array or an HTML page. That case is handled below as
                            // onError(-1).
                            JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject.has("success")) {
                                boolean isSuccess = jsonObject.getBoolean("success");

                                if (isSuccess) {
                                    if (resultListener != null)
                                        resultListener.onSuccess(jsonObject);
                                } else {
                                    if (resultListener != null)
                                        resultListener.onError(-1, "Something went wrong, please try again later.");
                                }
                            } else {
                                if (resultListener != null)
                                    resultListener.onError(-1, "Something went wrong, please try again later.");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (resultListener != null)
                                resultListener.onError(-1, "Something went wrong, please try again later.");
                        }
                    }
                },
                new APIErrorHandler(new APIErrorHandler.Callback() {
                    @Override
                    public void onError(int responseCode, String message) {
                        if(resultListener!=null) {
                            resultListener.onError(responseCode,message);
                        }
                    }
                })){

            @Override
            protected Map<String, String> getParams() {
                return param;
            }
            /**
             * Passing some request headers*
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put(APP_TOKEN_KEY, APP_TOKEN_VALUE);

                return headers;
            }

        };

        // Same 40 s timeout, doubling on each of up to three retries, as the first GET.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));

        stringRequest.setTag(requestTag);
        // Adding request to request queue
        mRequestQueue.add(stringRequest);

    }

    /**
     * GET with headers supplied by the caller. Unlike the two GETs above, it ignores the success
     * field: any non-null JSON object goes to onSuccess, and the caller must inspect the body
     * itself.
     */
    @Override
    public void getAsyncTask(String requestTag, String apiURL, Map<String, String> headers, final OnResultListener resultListener) {

        JSONRequest jsObjRequest = new JSONRequest(Request.Method.GET, apiURL, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if(response==null){

                    if(resultListener!=null)
                        resultListener.onError(-1,"Something went wrong, please try again later.");

                    return;
                }

                Log.d(requestTag, "getAsyncTask() RESPONSE = " + response.toString());
                if (resultListener != null)
                    resultListener.onSuccess(response);

            }

        }, new APIErrorHandler(apiURL, headers, new APIErrorHandler.Callback() {
            @Override
            public void onError(int responseCode, String message) {
                if(resultListener!=null) {
                    resultListener.onError(responseCode,message);
                }
            }
        })){
            /**
             * Passing some request headers*
             */
            @Override
            public Map<String, String> getHeaders() {
                // Puts the token into the caller's own map, not a copy. headers must therefore be
                // non-null and modifiable, since an unmodifiable map throws
                // UnsupportedOperationException here. After the first send, the caller's map also
                // holds the token. A retry only overwrites the same entry.
                headers.put(APP_TOKEN_KEY, APP_TOKEN_VALUE);
                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));
        jsObjRequest.setTag(requestTag);

        // Adding request to request queue
        mRequestQueue.add(jsObjRequest);
    }

    /**
     * POSTs params as the JSON body and applies the same success-field check as the first GET.
     * Only the app token is sent as a header.
     */
    @Override
    public void postAsyncTask(String requestTag, String apiURL, JSONObject params, final OnResultListener resultListener) {

        // Logs the outgoing body under the tag before the request is queued.
        Log.d(requestTag, "Request: " + params);

        JSONRequest jsObjRequest = new JSONRequest(Request.Method.POST, apiURL, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if(response==null){

                    if(resultListener!=null)
                        resultListener.onError(-1,"Something went wrong, please try again later.");

                    return;
                }

                try {
                    Log.d(requestTag, "postAsyncTask() RESPONSE = " + response.toString());

                    if (response.has("success")) {
                        boolean isSuccess = response.getBoolean("success");

                        if (isSuccess) {
                            if (resultListener != null)
                                resultListener.onSuccess(response);
                        } else {
                            if (resultListener != null)
                                resultListener.onError(-1, "Something went wrong, please try again later.");
                        }
                    } else {
                        if (resultListener != null)
                            resultListener.onError(-1, "Something went wrong, please try again later.");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new APIErrorHandler(apiURL, params, new APIErrorHandler.Callback() {
            @Override
            public void onError(int responseCode, String message) {
                if(resultListener!=null) {
                    resultListener.onError(responseCode,message);
                }
            }
        })){

            /**
             * Passing some request headers*
             */
            @Override
            public Map<String, String> getHeaders() {

                // Built fresh on each call, as in the first GET, so no caller headers are sent.
                HashMap<String, String> headers = new HashMap<>();
                headers.put(APP_TOKEN_KEY, APP_TOKEN_VALUE);

                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));

        jsObjRequest.setTag(requestTag);
        // Adding request to request queue
        mRequestQueue.add(jsObjRequest);

    }

    /**
     * POST with caller headers and a JSON body. It has no success check: onSuccess receives every
     * parsed body, including ones whose success field is false.
     */
    @Override
    public void postAsynTask(String requestTag, String apiURL, Map<String, String> headers, JSONObject params,
            final OnResultListener resultListener) {
        Log.d(requestTag, "postAsynTask REQUEST: " + params);

        JSONRequest jsObjRequest = new JSONRequest(Request.Method.POST, apiURL, params, response -> {
            Log.d(requestTag, "postAsynTask RESPONSE: " + response.toString());
            if (resultListener != null)
                resultListener.onSuccess(response);
        }, new APIErrorHandler(apiURL, headers, params, new APIErrorHandler.Callback() {
            @Override
            public void onError(int responseCode, String message) {
                if(resultListener!=null) {
                    resultListener.onError(responseCode,message);
                }
            }
        })){

            /**
             * Passing some request headers*
             */
            @Override
            public Map<String, String> getHeaders() {

                // Extends the caller's map in place, with the same requirements as in the
                // headers-taking GET.
                headers.put(APP_TOKEN_KEY, APP_TOKEN_VALUE);

                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));
        jsObjRequest.setTag(requestTag);

        // Adding request to request queue
        mRequestQueue.add(jsObjRequest);
    }

    /**
     * POSTs param as an HTML form body with the caller's headers. It passes on any body that
     * parses as a JSON object, with no success-field check, and reports onError(-1) for any other
     * body.
     */
    @Override
    public void postAsyncTask(final String requestTag, String apiURL, final Map<String, String> headers,
            final Map<String, String> param, final OnResultListener resultListener) {
        Log.d(requestTag, "Request: " + param);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if(response==null){

                            if(resultListener!=null)
                                resultListener.onError(-1,"Something went wrong, please try again later.");

                            return;
                        }

                        try {
                            Log.d(requestTag, "postAsynTask() RESPONSE = " + response);

                            JSONObject jsonObject = new JSONObject(response);

                            if (resultListener != null)
                                resultListener.onSuccess(jsonObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (resultListener != null)
                                resultListener.onError(-1, "Something went wrong, please try again later.");
                        }
                    }
                },
                new APIErrorHandler(new APIErrorHandler.Callback() {
                    @Override
                    public void onError(int responseCode, String message) {
                        if(resultListener!=null) {
                            resultListener.onError(responseCode,message);
                        }
                    }
                })){

            // Decodes the body as UTF-8 whatever charset the Content-Type names. StringRequest's
            // own parsing would use the header's charset and fall back to ISO-8859-1 when none is
            // given. The catch falls back to the platform default charset. parseCacheHeaders
            // builds the cache entry from the response headers.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    parsed = new String(response.data);
                }

                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }

            // Returns the caller's map exactly as given, so this request carries no app token
            // unless the caller included one. A null map means no extra headers are set.
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            // Volley form-encodes this map into the body as key=value pairs joined by &,
            // URL-encoded in UTF-8, so a space in a value is sent as +. A null or empty map sends
            // no body.
            @Override
            protected Map<String, String> getParams() {
                return param;
            }

            // Sent as the Content-Type so the server parses the body as that form encoding.
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

        };


        // Same retry schedule as the first GET. A retried POST sends the form body again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));
        // Adding request to request queue

        stringRequest.setTag(requestTag);
        mRequestQueue.add(stringRequest);
    }


    /**
     * PUTs jsonObject as the JSON body with only the app token as header, applying the
     * success-field check. A non-boolean success value is only logged, as in the first GET.
     */
    @Override
    public void putAsyncTask(String requestTag, String apiURL, JSONObject jsonObject, final OnResultListener resultListener) {
        Log.d(requestTag, "Request: " + jsonObject);


        JSONRequest jsonObjectRequest = new JSONRequest(Request.Method.PUT, apiURL,
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if(response==null){

                    if(resultListener!=null)
                        resultListener.onError(-1,"Something went wrong, please try again later.");

                    return;
                }

                try {
                    Log.d(requestTag, "putAsyncTask() RESPONSE = " + response.toString());

                    if (response.has("success")) {
                        boolean isSuccess = response.getBoolean("success");

                        if (isSuccess) {
                            if (resultListener != null)
                                resultListener.onSuccess(response);
                        } else {
                            if (resultListener != null)
                                resultListener.onError(-1, "Something went wrong, please try again later.");
                        }
                    } else {
                        if (resultListener != null)
                            resultListener.onError(-1, "Something went wrong, please try again later.");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new APIErrorHandler(new APIErrorHandler.Callback() {
            @Override
            public void onError(int responseCode, String message) {
                if(resultListener!=null) {
                    resultListener.onError(responseCode,message);
                }
            }
        })){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put(APP_TOKEN_KEY, APP_TOKEN_VALUE);

                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));

        jsonObjectRequest.setTag(requestTag);
        mRequestQueue.add(jsonObjectRequest);
    }


    /**
     * Same as the PUT above, except that the caller's header map is sent, with the token added to
     * it in place.
     */
    @Override
    public void putAsyncTask(String requestTag, String apiURL, Map<String, String> headers, JSONObject jsonObject, final OnResultListener resultListener) {
        Log.d(requestTag, "Request: " + jsonObject);

        JSONRequest jsonObjectRequest = new JSONRequest(Request.Method.PUT, apiURL,
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if(response==null){

                    if(resultListener!=null)
                        resultListener.onError(-1,"Something went wrong, please try again later.");

                    return;
                }

                try {

                    Log.d(requestTag, "putAsynTask() RESPONSE = " + response.toString());

                    if (response.has("success")) {
                        boolean isSuccess = response.getBoolean("success");

                        if (isSuccess) {
                            if (resultListener != null)
                                resultListener.onSuccess(response);
                        } else {
                            if (resultListener != null)
                                resultListener.onError(-1, "Something went wrong, please try again later.");
                        }
                    } else {
                        if (resultListener != null)
                            resultListener.onError(-1, "Something went wrong, please try again later.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new APIErrorHandler(new APIErrorHandler.Callback() {
            @Override
            public void onError(int responseCode, String message) {
                if(resultListener!=null) {
                    resultListener.onError(responseCode,message);
                }
            }
        })){

            /**
             * Passing some request headers*
             */
            @Override
            public Map<String, String> getHeaders() {
                // headers must be non-null and modifiable, because the token is written into the
                // caller's map.
                headers.put(APP_TOKEN_KEY, APP_TOKEN_VALUE);
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));
        jsonObjectRequest.setTag(requestTag);

        // Adding request to request queue
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Sends DELETE with jsonObject handed to JSONRequest as its body. It uses the token-only
     * headers and the same success-field check as the PUTs.
     */
    @Override
    public void deleteAsynTask(String requestTag, String apiURL, JSONObject jsonObject, final OnResultListener resultListener) {
        Log.d(requestTag, "Request: " + jsonObject);

        JSONRequest jsonObjectRequest = new JSONRequest(Request.Method.DELETE, apiURL,
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if(response==null){

                    if(resultListener!=null)
                        resultListener.onError(-1,"Something went wrong, please try again later.");

                    return;
                }

                try {
                    Log.d(requestTag, "deleteAsynTask() RESPONSE = " + response.toString());

                    if(response.has("success")) {
                        boolean isSuccess = response.getBoolean("success");

                        if (isSuccess) {
                            if(resultListener!=null)
                                resultListener.onSuccess(response);
                        } else {
                            if (resultListener != null)
                                resultListener.onError(-1, "Something went wrong, please try again later.");
                        }
                    } else {
                        if (resultListener != null)
                            resultListener.onError(-1, "Something went wrong, please try again later.");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new APIErrorHandler(new APIErrorHandler.Callback() {
            @Override
            public void onError(int responseCode, String message) {
                if(resultListener!=null) {
                    resultListener.onError(responseCode,message);
                }
            }
        })){
            /**
             * Passing some request headers*
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put(APP_TOKEN_KEY, APP_TOKEN_VALUE);

                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));

        jsonObjectRequest.setTag(requestTag);
        // Adding request to request queue
        mRequestQueue.add(jsonObjectRequest);

    }

    /**
     * DELETE with no body and the caller's headers. A success field that is true is still required
     * for onSuccess.
     */
    @Override
    public void deleteAsyncTask(String requestTag, String apiURL, Map<String, String> headers, final OnResultListener resultListener) {
        JSONRequest jsonObjectRequest = new JSONRequest(Request.Method.DELETE, apiURL,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if(response==null){

                    if(resultListener!=null)
                        resultListener.onError(-1,"Something went wrong, please try again later.");

                    return;
                }

                try {
                    Log.d(requestTag, "deleteAsyncTask() RESPONSE = " + response.toString());

                    if(response.has("success")) {
                        boolean isSuccess = response.getBoolean("success");

                        if (isSuccess) {
                            if(resultListener!=null)
                                resultListener.onSuccess(response);
                        } else {
                            if (resultListener != null)
                                resultListener.onError(-1, "Something went wrong, please try again later.");
                        }
                    } else {
                        if (resultListener != null)
                            resultListener.onError(-1, "Something went wrong, please try again later.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new APIErrorHandler(apiURL, headers, new APIErrorHandler.Callback() {
            @Override
            public void onError(int responseCode, String message) {
                if(resultListener!=null) {
                    resultListener.onError(responseCode, message);
                }
            }
        })){

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Adds the token to the caller's map in place.
                headers.put(APP_TOKEN_KEY, APP_TOKEN_VALUE);
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));
        jsonObjectRequest.setTag(requestTag);
        // Adding request to request queue

        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * POSTs the files as a multipart body through VolleyMultipartRequest. Its listener receives
     * the raw NetworkResponse, so the body is decoded and parsed here, then run through the
     * success-field check. A parse failure reports onError(-1).
     */
    @Override
    public void uploadFileAsynTask(String requestTag, String apiURL, Map<String, String> headers, final List<FileInfo> files, final OnResultListener resultListener) {
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, apiURL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {

                        // Uses the platform default charset, not the charset of the response.
                        String resultResponse = new String(response.data);

                        // An empty body counts as a failure before any JSON parsing is tried.
                        if (TextUtils.isEmpty(resultResponse)) {
                            if (resultListener != null)
                                resultListener.onError(-1, "Something went wrong, please try again later.");

                            return;
                        }

                        try {
                            Log.d(requestTag, "uploadFileAsynTask() RESPONSE = " + resultResponse);

                            JSONObject result = new JSONObject(resultResponse);

                            if (result.has("success")) {
                                boolean isSuccess = result.getBoolean("success");

                                if (isSuccess) {
                                    if (resultListener != null)
                                        resultListener.onSuccess(result);
                                } else {
                                    if (resultListener != null)
                                        resultListener.onError(-1, "Something went wrong, please try again later.");
                                }
                            } else {
                                if (resultListener != null)
                                    resultListener.onError(-1, "Something went wrong, please try again later.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (resultListener != null)
                                resultListener.onError(-1, "Something went wrong, please try again later.");
                        }
                    }
                }, new APIErrorHandler(new APIErrorHandler.Callback() {
            @Override
            public void onError(int responseCode, String message) {
                // Logs the message under the request tag before forwarding it, so upload errors
                // appear in the log even without a listener.
                Log.d(requestTag, "uploadFileAsynTask() ERROR = " + message);

                if (resultListener != null) {
                    resultListener.onError(responseCode, message);
                }
            }
        })) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Writes the token into the caller's map, which must be non-null and modifiable.
                headers.put(APP_TOKEN_KEY, APP_TOKEN_VALUE);

                return headers;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();

                for (FileInfo fileInfo : files) {
                    params.put(
                            fileInfo.fileName,
                            new DataPart(
                                    fileInfo.fileName + fileInfo.fileExtension,
                                    CommonUtils.readBytesFromFile(fileInfo.fileToUpload.getAbsolutePath()),
                                    fileInfo.mimeType));
                }

                return params;
            }
        };

        // With this policy the whole multipart body can be sent up to four times, up to 600 s in
        // all.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));

        volleyMultipartRequest.setTag(requestTag);
        mRequestQueue.add(volleyMultipartRequest);
    }

    /**
     * PATCH counterpart of the headers-taking JSON POST: same body handling, same in-place header
     * change, and every parsed body goes to onSuccess without a success check.
     */
    @Override
    public void patchAsyncTask(String requestTag, String apiURL, Map<String, String> headers, JSONObject params,
            final OnResultListener resultListener) {
        Log.d(requestTag, "patchAsyncTask REQUEST: " + params);

        JSONRequest jsObjRequest = new JSONRequest(Request.Method.PATCH, apiURL, params, response -> {
            Log.d(requestTag, "patchAsyncTask RESPONSE: " + response.toString());
            if (resultListener != null)
                resultListener.onSuccess(response);
        }, new APIErrorHandler(apiURL, headers, params, new APIErrorHandler.Callback() {
            @Override
            public void onError(int responseCode, String message) {
                if(resultListener!=null) {
                    resultListener.onError(responseCode,message);
                }
            }
        })){

            /**
             * Passing some request headers*
             */
            @Override
            public Map<String, String> getHeaders() {

                // Adds the token to the caller's map in place; a retry only overwrites the same
                // entry.
                headers.put(APP_TOKEN_KEY, APP_TOKEN_VALUE);

                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                3,
                1));
        jsObjRequest.setTag(requestTag);

        // Adding request to request queue
        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Returns early on a null or empty tag, because RequestQueue.cancelAll throws
     * IllegalArgumentException for a null tag. cancelAll compares tags by reference, so the caller
     * must pass the same String object that was given when the request was queued; an equal but
     * distinct string does not match.
     */
    @Override
    public void cancelRequests(String requestTag) {
        if (TextUtils.isEmpty(requestTag)) {
            return;
        }
        mRequestQueue.cancelAll(requestTag);
    }
}
