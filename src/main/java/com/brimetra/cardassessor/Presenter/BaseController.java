/*
 * Base class holding the token renewal calls that controllers fall back on. Each call reads the
 * stored tokens from PrefStore, sends them as headers in a GET through the VolleyAPI singleton
 * under the caller's tag, and reports to an optional listener. The ebay call also parses its
 * response and writes a new access token back to PrefStore.
 */
package com.brimetra.cardassessor.Presenter;

import android.text.TextUtils;

import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.ResponseModel.GetEbayAccessTokenResponseInfo;
import com.brimetra.cardassessor.Presenter.Views.IGetRefreshEbayAccessTokenView;
import com.brimetra.cardassessor.Presenter.Views.IGetRefreshTokenView;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.brimetra.cardassessor.Volley.OnResultListener;
import com.brimetra.cardassessor.Volley.VolleyAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseController {

    /**
     * Cancels the requests queued under this tag, which each execute method here and in
     * CollectionController passes to VolleyAPI.
     */
    public void cancelAPIRequests(String TAG){
        VolleyAPI.getInstance().cancelRequests(TAG);
    }

    /**
     * Sends both stored tokens. The renewed tokens come back as response headers, which
     * JSONRequest stores before onSuccess runs; the body is not read here, and the listener
     * receives no token.
     */
    protected void executeRenewAuthToken(final String TAG, final IGetRefreshTokenView listener){
        String url = "https://api.cardgrader.example/auth-token/renew-auth-token";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        headers.put("x-refresh-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("REFRESH_TOKEN_KEY"));

        VolleyAPI.getInstance().getAsyncTask(TAG, url, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // A null listener still lets the renewal run; only the callback is skipped.
                if(listener != null){
                    listener.onGetRefreshTokenSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if(listener != null){
                    listener.onGetRefreshTokenError( errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Sends both stored ebay tokens and, on success, parses the body as
     * GetEbayAccessTokenResponseInfo. The parsing and the write-back of a new access token happen
     * only when a listener is supplied. The listener gets the parsed response even when success is
     * false or the token is empty, so it must check those itself.
     */
    protected void executeRefreshAccessEbayToken(final String TAG, final IGetRefreshEbayAccessTokenView listener){
        String url = "https://api.cardgrader.example/ebay/ebay-refresh-token";
        Map<String, String> headers = new HashMap<>();
        headers.put("ebay-access-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("EBAY_ACCESS_TOKEN"));
        headers.put("ebay-refresh-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("EBAY_REFRESH_TOKEN"));

        VolleyAPI.getInstance().getAsyncTask(TAG, url, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if(listener != null){
                    Gson gson = new GsonBuilder().create();
                    GetEbayAccessTokenResponseInfo responseInfo = gson.fromJson(result.toString(), GetEbayAccessTokenResponseInfo.class);
                    // Only a successful response with a non-empty access token replaces the stored
                    // one; otherwise the old token stays.
                    if(responseInfo != null && responseInfo.success && !TextUtils.isEmpty(responseInfo.data.access_token)){
                        PrefStore.getInstance(BrimeTraApplication.getAppContext()).setStringData("EBAY_ACCESS_TOKEN", responseInfo.data.access_token);
                    }
                    listener.onGetRefreshAccessToken(responseInfo);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if(listener != null){
                    // This view's error callback takes the code before the message, the reverse of
                    // IGetRefreshTokenView.
                    listener.onGetRefreshTokenError( errorCode, errorMessage);
                }
            }
        });
    }
}
