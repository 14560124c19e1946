/*
 * Fetches subscription data with two authenticated GET requests, one for the subscription details
 * and one for the user's current plan. Replies are parsed with Gson and passed to a generic
 * Callback. Both methods renew the token through the inherited executeRenewAuthToken on error code
 * 101 and then repeat themselves. Both drop replies whose success flag is false without notifying
 * the listener.
 */
package com.brimetra.cardassessor.Presenter;

import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSubscriptionResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetUserPlanResponseInfo;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IGetRefreshTokenView;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.brimetra.cardassessor.Volley.OnResultListener;
import com.brimetra.cardassessor.Volley.VolleyAPI;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SubscriptionController extends BaseController {

    /**
     * Shared instance created lazily by getInstance; because the field is public, other code can
     * also read it directly.
     */
    public static SubscriptionController mInstance;

    private SubscriptionController() {}

    public static SubscriptionController getInstance() {
        if (mInstance == null) {
            mInstance = new SubscriptionController();
        }
        return mInstance;
    }

    /**
     * Sends a GET carrying only the auth header and parses the reply as
     * GetSubscriptionResponseInfo, which is handed over as BaseResponseInfo.
     */
    public void executeGetSubscriptionsTask(String TAG, Callback listener) {
        Map<String, String> authHeader = new HashMap<>();
        authHeader.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        // The header is rebuilt from PrefStore on every call, so the rerun after renewal sends
        // whatever token is stored by then.
        VolleyAPI.getInstance().getAsyncTask(TAG, "https://api.gradingapp.example/subscription/details", authHeader, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (listener != null){
                    BaseResponseInfo resObj = new GsonBuilder().create().fromJson(result.toString(), GetSubscriptionResponseInfo.class);
                    // A reply with success false produces no callback at all, neither onSuccess
                    // nor onError, so a caller waiting on this listener gets nothing back for it.
                    if (resObj.success){
                        listener.onSuccess(resObj);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // On code 101 the token is renewed and the method reruns with the same listener; a
                // failed renewal reaches onError with the renewal's own message and code.
                if (errorCode == 101) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeGetSubscriptionsTask(TAG, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String message, int errorCode) {
                            if (listener != null) {
                                listener.onError(message,errorCode);
                            }
                        }
                    });
                }else if (listener!= null){
                    listener.onError(errorMessage,errorCode);
                }
            }
        });
    }

    /**
     * Follows the same flow as executeGetSubscriptionsTask for the user subscription request, and
     * parses the reply as GetUserPlanResponseInfo.
     */
    public void executeActivePlanTask(String TAG, Callback listener) {
        Map<String, String> authHeader = new HashMap<>();
        authHeader.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        VolleyAPI.getInstance().getAsyncTask(TAG, "https://api.gradingapp.example/user/user-subscription", authHeader, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (listener!= null){
                    BaseResponseInfo resObj = new GsonBuilder().create().fromJson(result.toString(), GetUserPlanResponseInfo.class);
                    // As in executeGetSubscriptionsTask, a reply with success false ends here with
                    // no listener call.
                    if (resObj.success){
                        listener.onSuccess(resObj);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == 101) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeActivePlanTask(TAG, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String message, int errorCode) {
                            if (listener != null) {
                                listener.onError(message,errorCode);
                            }
                        }
                    });
                }else if (listener!= null){
                    listener.onError(errorMessage,errorCode);
                }
            }
        });
    }
}
