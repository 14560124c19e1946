/*
 * Volley JSON request that also stores session tokens found in response headers. After the base
 * class parses the body, four headers are looked up in turn. Each one that is present and
 * non-empty is written to PrefStore under a fixed key, replacing the stored value. A missing or
 * empty header leaves the previous value in place. This happens for every parsed response,
 * including one whose body fails JSON parsing.
 */
package com.brimetra.cardassessor.Volley;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Utils.PrefStore;

import java.util.Map;

import org.json.JSONObject;

public class JSONRequest extends JsonObjectRequest {

    /**
     * Application context, so the request holds no Activity; it is read once when the request is
     * created.
     */
    private Context mContext = BrimeTraApplication.getAppContext();

    public JSONRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // The body is parsed first, but its result does not gate the token saving below.
        Response<JSONObject> jsonResponseObj = super.parseNetworkResponse(response);
        Map<String, String> responseHeaders = response.headers;
        String authToken = responseHeaders.containsKey("x-auth-token") ? responseHeaders.get("x-auth-token") : "";
        if (!TextUtils.isEmpty(authToken)) {
            // Runs on Volley's worker thread before the listener is called on the main thread, so
            // the listener already sees the new token.
            PrefStore.getInstance(mContext).setStringData("AUTH_TOKEN_KEY", authToken);
        }
        String refreshToken = responseHeaders.containsKey("x-refresh-token") ? responseHeaders.get("x-refresh-token") : "";
        if (!TextUtils.isEmpty(refreshToken)) {
            PrefStore.getInstance(mContext).setStringData("REFRESH_TOKEN_KEY", refreshToken);
        }
        String ebayAccessToken = responseHeaders.containsKey("ebay-access-token") ? responseHeaders.get("ebay-access-token") : "";
        if (!TextUtils.isEmpty(ebayAccessToken)) {
            PrefStore.getInstance(mContext).setStringData("EBAY_ACCESS_TOKEN", ebayAccessToken);
        }
        String ebayRefreshToken = responseHeaders.containsKey("ebay-refresh-token") ? responseHeaders.get("ebay-refresh-token") : "";
        if (!TextUtils.isEmpty(ebayRefreshToken)) {
            PrefStore.getInstance(mContext).setStringData("EBAY_REFRESH_TOKEN", ebayRefreshToken);
        }
        return jsonResponseObj;
    }
}
