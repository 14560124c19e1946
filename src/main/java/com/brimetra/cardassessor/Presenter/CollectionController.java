/*
 * Singleton that sends the collection requests: adding a card, paging through collected cards,
 * deleting one and moving one, each with the stored auth token in the x-auth-token header. Every
 * request runs through VolleyAPI under the caller's tag and has its body decoded with Gson into a
 * base or graded-cards response for the Callback. When a request fails with code 101, the method
 * calls executeRenewAuthToken and, once that succeeds, calls itself again with the same arguments,
 * which re-reads the stored token. A failed renewal goes to the Callback, and other errors pass
 * straight through.
 */
package com.brimetra.cardassessor.Presenter;

import android.net.Uri;

import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.CardInfoRequest;
import com.brimetra.cardassessor.Model.RequestModel.MoveCardRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetGradedCardsResponseInfo;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IGetRefreshTokenView;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.brimetra.cardassessor.Volley.OnResultListener;
import com.brimetra.cardassessor.Volley.VolleyAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionController extends BaseController {

    /**
     * Created lazily by getInstance and shared by every later caller.
     */
    private static CollectionController mInstance;
    /**
     * Query parameter name used by the delete call.
     */
    private static final String CARD_ID_KEY = "cardId";

    /**
     * Private, so instances come only from getInstance.
     */
    private CollectionController() {
    }

    /**
     * Builds the instance on the first call and returns that same object on each later call.
     */
    public static CollectionController getInstance() {

        if (mInstance == null) {
            mInstance = new CollectionController();
        }

        return mInstance;
    }

    /**
     * POSTs a CardInfoRequest whose only set field is cardId. Gson serializes it, and the result
     * is re-parsed into a JSONObject for Volley.
     */
    public void executeAddToCollectionTask(final String TAG, final String cardId, final Callback listener) {
        String url = "https://api.cardgrader.example/collection/add";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        CardInfoRequest cardInfoRequest = new CardInfoRequest();
        cardInfoRequest.cardId = cardId;

        Gson gson = new GsonBuilder().create();
        JSONObject postBody = null;
        try {
            // The Volley call takes an org.json JSONObject body, so the Gson string is parsed
            // again into one.
            postBody = new JSONObject(gson.toJson(cardInfoRequest));

            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, postBody, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null) {
                        Gson gson = new GsonBuilder().create();
                        // The response is passed on whatever its success flag says; checking it is
                        // left to the Callback.
                        BaseResponseInfo responseInfo = gson.fromJson(result.toString(), BaseResponseInfo.class);
                        listener.onSuccess(responseInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Code 101 triggers a token renewal followed by a fresh call of this method
                    // with the same card id, which builds a new header from the renewed token.
                    if (errorCode == 101) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeAddToCollectionTask(TAG, cardId, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMsg, int errorCode) {
                                if (listener != null) {
                                    listener.onError(errorMsg, errorCode);
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onError(errorMessage, errorCode);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GETs one page of collected cards. The path ends with the segment 10 and then the page
     * number, joined by File.separator, which is a slash on Android, so page 2 yields segments 10
     * and 2.
     */
    public void executeGetCollectionCardsTask(final String TAG, final int page, final Callback listener){
        String url = "https://api.cardgrader.example/collection/cards/10" + File.separator + page;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        VolleyAPI.getInstance().getAsyncTask(TAG, url, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (listener != null) {
                    Gson gson = new GsonBuilder().create();
                    GetGradedCardsResponseInfo responseInfo = gson.fromJson(result.toString(), GetGradedCardsResponseInfo.class);
                    // Success needs data and its cards list to be present; a parsed body lacking
                    // either goes to onError with code -1 and a generic message, so onSuccess
                    // never receives a null cards list.
                    if(responseInfo != null && responseInfo.data != null && responseInfo.data.cards != null)
                        listener.onSuccess(responseInfo);
                    else
                        listener.onError("Something went wrong, please try again later.", -1);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == 101) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            // The retry keeps the same page, so the listener receives the page it
                            // asked for.
                            executeGetCollectionCardsTask(TAG, page, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String errorMsg, int errorCode) {
                            if (listener != null) {
                                listener.onError(errorMsg, errorCode);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onError(errorMessage, errorCode);
                    }
                }
            }
        });
    }

    /**
     * DELETEs one collected card, named by a cardId query parameter rather than a body.
     */
    public void executeDeleteCollectionTask(final String TAG, final String gradedCardId, final Callback listener) {
        String deleteCollectionURL = "https://api.cardgrader.example/collection/delete";
        // appendQueryParameter encodes the id, so for example an id with a space goes out with %20
        // in place of the space.
        deleteCollectionURL = Uri.parse(deleteCollectionURL).buildUpon()
                .appendQueryParameter(CARD_ID_KEY, gradedCardId)
                .build().toString();

        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        VolleyAPI.getInstance().deleteAsyncTask(TAG, deleteCollectionURL, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (listener != null) {
                    Gson gson = new GsonBuilder().create();
                    BaseResponseInfo responseInfo = gson.fromJson(result.toString(), BaseResponseInfo.class);
                    listener.onSuccess(responseInfo);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == 101) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            // Retrying rebuilds the query URL and header from scratch.
                            executeDeleteCollectionTask(TAG, gradedCardId, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String errorMsg, int errorCode) {
                            if (listener != null) {
                                listener.onError(errorMsg, errorCode);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onError(errorMessage, errorCode);
                    }
                }
            }
        });
    }

    /**
     * PUTs the MoveCardRequestInfo body to a path ending in the card id, so the card is named in
     * the URL and the move details in the body. Unlike the add and delete calls, a parsed response
     * whose success flag is false goes to onError with -1.
     */
    public void executeMoveCollectionCard(final String TAG, final String cardId, final MoveCardRequestInfo moveCardRequestInfo, final Callback listener){
        // File.separator is a slash on Android, so an id of abc becomes the last path segment abc.
        String url = "https://api.cardgrader.example/collection/move-collection-card" + File.separator + cardId;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        Gson gson = new GsonBuilder().create();
        JSONObject postBody = null;
        try {
            postBody = new JSONObject(gson.toJson(moveCardRequestInfo));

            VolleyAPI.getInstance().putAsyncTask(TAG, url, headers, postBody, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null) {
                        Gson gson = new GsonBuilder().create();
                        BaseResponseInfo responseInfo = gson.fromJson(result.toString(), BaseResponseInfo.class);
                        if(responseInfo.success)
                            listener.onSuccess(responseInfo);
                        else
                            listener.onError("Something went wrong, please try again later.", -1);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == 101) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                // The retry reuses the same request object and card id.
                                executeMoveCollectionCard(TAG, cardId, moveCardRequestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMsg, int errorCode) {
                                if (listener != null) {
                                    listener.onError(errorMsg, errorCode);
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onError(errorMessage, errorCode);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
