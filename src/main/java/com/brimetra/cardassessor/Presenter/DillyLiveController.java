package com.brimetra.cardassessor.Presenter;

import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.DeleteSaleItemRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.GetLiveBreaksRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.GetSalesItemRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.GetSavedLiveBreaksRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.PostLiveBreakRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.PostSaleItemRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetLiveBreaksResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSaleItemsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.PostLiveBreakResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.SaleItemRequestInfo;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IGetRefreshTokenView;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.brimetra.cardassessor.Volley.APIErrorHandler;
import com.brimetra.cardassessor.Volley.OnResultListener;
import com.brimetra.cardassessor.Volley.VolleyAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton for live-break and sale-item requests. Every request goes to the same URL, and the
 * "action" field in the JSON body selects the operation. Each method follows one pattern: add the
 * token header, build a Gson body, and on status 101 renew the token and retry.
 */
public class DillyLiveController extends BaseController {

    /**
     * Created on the first getInstance() call and kept for the life of the process, so
     * mSelectedSaleItem outlives any single screen.
     */
    private static DillyLiveController mInstance = null;
    /**
     * Null until setSelectedSaleItem is called, and shared by every caller of the singleton.
     */
    private SaleItemRequestInfo mSelectedSaleItem = null;

    private DillyLiveController() {
    }

    /**
     * Creates the instance lazily; later calls return the same object.
     */
    public static DillyLiveController getInstance() {
        if (mInstance == null) {
            mInstance = new DillyLiveController();
        }
        return mInstance;
    }

    public SaleItemRequestInfo getSelectedSaleItem() {
        return mSelectedSaleItem;
    }

    /**
     * Passing null clears the selection.
     */
    public void setSelectedSaleItem(SaleItemRequestInfo saleItem) {
        mSelectedSaleItem = saleItem;
    }

    /**
     * requestInfo is serialized as given, so it must already carry its action; nothing here sets
     * one. Success requires a non-null data field in the reply. If the body cannot be turned into
     * a JSONObject, nothing is sent and the callback is never called.
     */
    public void executePostLiveBreakTask(final String TAG, final PostLiveBreakRequestInfo requestInfo, final Callback callback) {

        String url = "https://breaks.example/api";
        Map<String, String> headers = new HashMap<>();
        // The token is read on every call instead of being cached, so a rerun of this method reads
        // it again.
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        try {
            Gson gson = new GsonBuilder().create();
            // A JSONException here skips postAsynTask entirely.
            JSONObject reqJObject = new JSONObject(gson.toJson(requestInfo));

            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, reqJObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject postResponse) {

                    // With a null callback the request is still sent, but the reply is never
                    // parsed.
                    if (callback != null) {

                        PostLiveBreakResponseInfo postLiveBreakResponseInfo = new GsonBuilder().create().fromJson(postResponse.toString(), PostLiveBreakResponseInfo.class);
                        // A reply that parses but has no data is reported as an error rather than
                        // passed on half-filled.
                        if (postLiveBreakResponseInfo != null && postLiveBreakResponseInfo.data != null) {
                            callback.onSuccess(postLiveBreakResponseInfo);
                        } else {
                            // -1 marks a failure found in the reply body here, as opposed to a
                            // status code passed through from onError.
                            callback.onError("Something went wrong, please try again later.", -1);
                        }
                    }
                }

                @Override
                public void onError(int statusCode, String message) {
                    // On 101 the token is renewed and this whole method runs again with the same
                    // arguments. The same requestInfo object is sent again, so any change a caller
                    // makes to it in the meantime shows up in the retry.
                    if (statusCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        //Expired
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                // Re-entering the method rebuilds the headers, so the token is
                                // read again from PrefStore.
                                executePostLiveBreakTask(TAG, requestInfo, callback);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMsg, int statusCode) {
                                if (callback != null) {
                                    // If renewal fails, the caller gets the renewal's message and
                                    // status, not the original 101.
                                    callback.onError(errorMsg, statusCode);
                                }
                            }
                        });
                    } else if (callback != null) {
                        callback.onError(message, statusCode);
                    }
                }
            });

        } catch (JSONException e) {
            // The callback is not notified on this path, so a caller waiting on it gets no result.
            e.printStackTrace();
        }
    }

    /**
     * Always sends the fixed "get_live_breaks" action with no filters. Succeeds only when
     * dillyBreaks is present; an empty list still passes, because only null is rejected.
     */
    public void executeGetLiveBreaksTask(final String TAG, final Callback callback) {

        String url = "https://breaks.example/api";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        GetLiveBreaksRequestInfo requestInfo = new GetLiveBreaksRequestInfo();
        requestInfo.action = "get_live_breaks";

        try {
            Gson gson = new GsonBuilder().create();
            JSONObject reqJObject = new JSONObject(gson.toJson(requestInfo));

            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, reqJObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject postResponse) {

                    if (callback != null) {

                        GetLiveBreaksResponseInfo liveBreaksResponseInfo = new GsonBuilder().create().fromJson(postResponse.toString(), GetLiveBreaksResponseInfo.class);
                        if (liveBreaksResponseInfo != null && liveBreaksResponseInfo.dillyBreaks != null) {
                            callback.onSuccess(liveBreaksResponseInfo);
                        } else {
                            callback.onError("Something went wrong, please try again later.", -1);
                        }
                    }
                }

                @Override
                public void onError(int statusCode, String message) {
                    // Same renewal-and-retry on 101 as executePostLiveBreakTask.
                    if (statusCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        //Expired
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeGetLiveBreaksTask(TAG, callback);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMsg, int statusCode) {
                                if (callback != null) {
                                    callback.onError(errorMsg, statusCode);
                                }
                            }
                        });
                    } else if (callback != null) {
                        callback.onError(message, statusCode);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Unlike executeGetLiveBreaksTask, the action comes from the caller. The reply is still read
     * as GetLiveBreaksResponseInfo, so any action used here must return a dillyBreaks field or the
     * caller gets the -1 error.
     */
    public void executeGetSavedLiveBreaksTask(final String TAG, final String action, final String userId, final Callback callback) {

        String url = "https://breaks.example/api";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        GetSavedLiveBreaksRequestInfo requestInfo = new GetSavedLiveBreaksRequestInfo();
        requestInfo.action = action;
        requestInfo.userId = userId;

        try {
            Gson gson = new GsonBuilder().create();
            JSONObject reqJObject = new JSONObject(gson.toJson(requestInfo));

            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, reqJObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject postResponse) {

                    if (callback != null) {
                        GetLiveBreaksResponseInfo liveBreaksResponseInfo = new GsonBuilder().create().fromJson(postResponse.toString(), GetLiveBreaksResponseInfo.class);

                        if (liveBreaksResponseInfo != null && liveBreaksResponseInfo.dillyBreaks != null) {
                            callback.onSuccess(liveBreaksResponseInfo);
                        } else {
                            callback.onError("Something went wrong, please try again later.", -1);
                        }
                    }
                }

                @Override
                public void onError(int statusCode, String message) {
                    if (statusCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        //Expired
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                // The retry resends the original action and userId.
                                executeGetSavedLiveBreaksTask(TAG, action, userId, callback);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMsg, int statusCode) {
                                if (callback != null) {
                                    callback.onError(errorMsg, statusCode);
                                }
                            }
                        });
                    } else if (callback != null) {
                        callback.onError(message, statusCode);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests pages of 5 sale items for liveBreakId. pageNumber is sent unchanged, so its base is
     * whatever the server expects. Succeeds only when mSaleItems is present.
     */
    public void executeGetSaleItemsTask(final String TAG, final String liveBreakId, final int pageNumber, final Callback callback) {

        String url = "https://breaks.example/api";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        GetSalesItemRequestInfo requestInfo = new GetSalesItemRequestInfo();
        requestInfo.action = "get_break_sale_items";
        requestInfo.liveBreakId = liveBreakId;
        // Fixed here, so callers cannot request a different page size.
        requestInfo.pageSize = 5;
        requestInfo.pageNumber = pageNumber;

        try {
            Gson gson = new GsonBuilder().create();
            JSONObject reqJObject = new JSONObject(gson.toJson(requestInfo));

            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, reqJObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject postResponse) {

                    if (callback != null) {

                        GetSaleItemsResponseInfo responseInfo = new GsonBuilder().create().fromJson(postResponse.toString(), GetSaleItemsResponseInfo.class);
                        if (responseInfo != null && responseInfo.mSaleItems != null) {
                            callback.onSuccess(responseInfo);
                        } else {
                            callback.onError("Something went wrong, please try again later.", -1);
                        }
                    }
                }

                @Override
                public void onError(int statusCode, String message) {
                    if (statusCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        //Expired
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                // pageNumber is captured, so the retry fetches the same page.
                                executeGetSaleItemsTask(TAG, liveBreakId, pageNumber, callback);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMsg, int statusCode) {
                                if (callback != null) {
                                    callback.onError(errorMsg, statusCode);
                                }
                            }
                        });
                    } else if (callback != null) {
                        callback.onError(message, statusCode);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialized as given, so the caller's object must already set its action. Only the reply's
     * success flag decides the outcome.
     */
    public void executePostSaleItemTask(final String TAG, final PostSaleItemRequestInfo saleItemRequestInfo, final Callback callback) {

        String url = "https://breaks.example/api";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        try {
            Gson gson = new GsonBuilder().create();
            JSONObject reqJObject = new JSONObject(gson.toJson(saleItemRequestInfo));

            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, reqJObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject postResponse) {

                    if (callback != null) {

                        BaseResponseInfo responseInfo = new GsonBuilder().create().fromJson(postResponse.toString(), BaseResponseInfo.class);
                        // A reply with success false reaches the caller as the generic message
                        // with -1.
                        if (responseInfo != null && responseInfo.success) {
                            callback.onSuccess(responseInfo);
                        } else {
                            callback.onError("Something went wrong, please try again later.", -1);
                        }
                    }
                }

                @Override
                public void onError(int statusCode, String message) {
                    if (statusCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        //Expired
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executePostSaleItemTask(TAG, saleItemRequestInfo, callback);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMsg, int statusCode) {
                                if (callback != null) {
                                    callback.onError(errorMsg, statusCode);
                                }
                            }
                        });
                    } else if (callback != null) {
                        callback.onError(message, statusCode);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same contract as executePostSaleItemTask: the action comes from the caller's object, and
     * only the success flag decides the outcome.
     */
    public void executeDeleteSaleItemTask(final String TAG, final DeleteSaleItemRequestInfo saleItemRequestInfo, final Callback callback) {

        String url = "https://breaks.example/api";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        try {
            Gson gson = new GsonBuilder().create();
            JSONObject reqJObject = new JSONObject(gson.toJson(saleItemRequestInfo));

            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, reqJObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject postResponse) {

                    if (callback != null) {

                        BaseResponseInfo responseInfo = new GsonBuilder().create().fromJson(postResponse.toString(), BaseResponseInfo.class);
                        // A reply with success false reaches the caller as the generic message
                        // with -1.
                        if (responseInfo != null && responseInfo.success) {
                            callback.onSuccess(responseInfo);
                        } else {
                            callback.onError("Something went wrong, please try again later.", -1);
                        }
                    }
                }

                @Override
                public void onError(int statusCode, String message) {
                    if (statusCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        //Expired
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeDeleteSaleItemTask(TAG, saleItemRequestInfo, callback);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMsg, int statusCode) {
                                if (callback != null) {
                                    callback.onError(errorMsg, statusCode);
                                }
                            }
                        });
                    } else if (callback != null) {
                        callback.onError(message, statusCode);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
