package com.brimetra.cardassessor.Presenter;

import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.GetLiveChatsRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.SendChatMessageRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetLiveChatsResponseInfo;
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
 * Singleton for break chat. It uses the same URL, token header and renewal-on-101 pattern as
 * DillyLiveController, but sets the action itself.
 */
public class LiveChatController extends BaseController {

    /**
     * Created on the first getInstance() call and reused afterwards.
     */
    private static LiveChatController mChatController = null;

    private LiveChatController() {
    }

    public static LiveChatController getInstance() {

        if (mChatController == null) {
            mChatController = new LiveChatController();
        }
        return mChatController;
    }

    /**
     * Fetches 5 messages per page for liveBreakId, and pageNumber goes to the server unchanged.
     * Success needs mLiveChats to be present; an empty list still passes, because only null is
     * rejected. A JSONException sends nothing and leaves the callback uncalled.
     */
    public void executeGetLiveChatsTask(final String TAG, final int pageNumber, final String liveBreakId, final Callback callback) {

        String url = "https://breaks.example/api";
        Map<String, String> headers = new HashMap<>();
        // Read on every call, so the rerun after renewal reads the token again.
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        GetLiveChatsRequestInfo chatsRequestInfo = new GetLiveChatsRequestInfo();
        chatsRequestInfo.action = "get_chat_messages";
        chatsRequestInfo.liveBreakId = liveBreakId;
        chatsRequestInfo.pageNumber = pageNumber;
        chatsRequestInfo.pageSize = 5;

        try {
            Gson gson = new GsonBuilder().create();
            JSONObject reqJObject = new JSONObject(gson.toJson(chatsRequestInfo));

            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, reqJObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject postResponse) {

                    if (callback != null) {

                        GetLiveChatsResponseInfo chatsResponseInfo = new GsonBuilder().create().fromJson(postResponse.toString(), GetLiveChatsResponseInfo.class);

                        if (chatsResponseInfo != null && chatsResponseInfo.mLiveChats != null) {
                            callback.onSuccess(chatsResponseInfo);
                        } else {
                            callback.onError("Something went wrong, please try again later.", -1);
                        }
                    }
                }

                @Override
                public void onError(int statusCode, String message) {
                    // On 101 the token is renewed and the request reruns with the same page and
                    // break. If renewal fails, its own message and status go to the caller.
                    if (statusCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        //Expired
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeGetLiveChatsTask(TAG, pageNumber, liveBreakId, callback);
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
     * chatMessage is sent exactly as given; nothing here checks it for null or empty text. Only
     * the reply's success flag decides the outcome.
     */
    public void executeSendLiveChatTask(final String TAG, final String liveBreakId, final String chatMessage, final Callback callback) {

        String url = "https://breaks.example/api";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        SendChatMessageRequestInfo chatMessageRequestInfo = new SendChatMessageRequestInfo();
        chatMessageRequestInfo.action = "send_chat_message";
        chatMessageRequestInfo.liveBreakId = liveBreakId;
        chatMessageRequestInfo.chatMessage = chatMessage;

        try {
            Gson gson = new GsonBuilder().create();
            JSONObject reqJObject = new JSONObject(gson.toJson(chatMessageRequestInfo));

            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, reqJObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject postResponse) {

                    if (callback != null) {

                        BaseResponseInfo chatsResponseInfo = new GsonBuilder().create().fromJson(postResponse.toString(), BaseResponseInfo.class);

                        // A reply with success false reaches the caller as the generic message
                        // with -1.
                        if (chatsResponseInfo != null && chatsResponseInfo.success) {
                            callback.onSuccess(chatsResponseInfo);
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
                                // The retry builds and sends the same message text again.
                                executeSendLiveChatTask(TAG, liveBreakId, chatMessage, callback);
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
