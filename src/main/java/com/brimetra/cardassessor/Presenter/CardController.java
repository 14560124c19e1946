package com.brimetra.cardassessor.Presenter;

import android.util.Log;

import com.brimetra.cardassessor.Adapter.MyCardDetailsAdapter;
import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.Enums.CardScannerViewType;
import com.brimetra.cardassessor.Model.RequestModel.CardAddUpdateRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.CardInfoRequest;
import com.brimetra.cardassessor.Model.RequestModel.DeleteCardRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.FileInfo;
import com.brimetra.cardassessor.Model.RequestModel.MoveCardRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.SubmitCardDetailsRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.UpdateCardDetailsRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.CardDetailsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.CardFACResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.CardResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetGradedCardsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetPendingCardsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSavedPaymentCardsResponseInfo;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IAddCardDataView;
import com.brimetra.cardassessor.Presenter.Views.ICardUploadImageView;
import com.brimetra.cardassessor.Presenter.Views.IDeleteCardView;
import com.brimetra.cardassessor.Presenter.Views.IGetGradedCardsView;
import com.brimetra.cardassessor.Presenter.Views.IGetPendingCardsView;
import com.brimetra.cardassessor.Presenter.Views.IGetPendingGradedCardsView;
import com.brimetra.cardassessor.Presenter.Views.IGetRefreshTokenView;
import com.brimetra.cardassessor.Presenter.Views.IGetSavedPaymentCardView;
import com.brimetra.cardassessor.Presenter.Views.IUpdateCardDetailsView;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.brimetra.cardassessor.Volley.APIErrorHandler;
import com.brimetra.cardassessor.Volley.OnResultListener;
import com.brimetra.cardassessor.Volley.VolleyAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that sends the card and saved-payment-card requests through VolleyAPI and passes the
 * parsed results to the given view callbacks. Every request carries the value stored under
 * "AUTH_TOKEN_KEY" as the x-auth-token header. Listeners may be null, and every callback path
 * checks for that.
 */
public class CardController extends BaseController {
    private static CardController mInstance;

    private CardController() {

    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static CardController getInstance() {
        if (mInstance == null) {
            mInstance = new CardController();
        }
        return mInstance;
    }

    /**
     * Fetches the saved payment cards. Success is reported only when the parsed reply holds a card
     * list.
     */
    public void executeGetSavedCardTask(String TAG, IGetSavedPaymentCardView listener) {
        String url = "https://api.cardgrading.example/payment/saved-cards";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        VolleyAPI.getInstance().getAsyncTask(TAG, url, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject resultJsonObject) {
                // With no listener, the request is still sent and its reply is dropped without
                // parsing.
                if (listener != null) {
                    Gson gson = new GsonBuilder()
                            .create();
                    GetSavedPaymentCardsResponseInfo responseInfo = gson.fromJson(resultJsonObject.toString(), GetSavedPaymentCardsResponseInfo.class);
                    // The reply counts as a success only when it, its data and its card list are
                    // all present. An empty card list still passes. Anything else goes to the
                    // error callback with code -1, which comes from this method, not from the
                    // server.
                    if (responseInfo != null && responseInfo.data != null && responseInfo.data.cards != null) {
                        listener.onGetSavedPaymentCardsSuccess(responseInfo);
                    } else {
                        listener.onGetSavedPaymentCardsError("Something went wrong, please try again later.", -1);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // VolleyAPI's code 101 is handled as an expired token. The token is renewed and,
                // if that works, this same request is sent again with the same arguments and
                // listener. If renewal fails, the listener gets the renewal's own message and
                // code, not 101. Every method in this class follows this pattern, so a new request
                // should copy it to keep the same behaviour.
                if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            // The retry runs the whole method again, so the auth header is read
                            // from PrefStore afresh instead of reusing the map built for the first
                            // attempt. If the server answers 101 again, another renewal and
                            // another retry follow.
                            executeGetSavedCardTask(TAG, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                            if (listener != null) {
                                listener.onGetSavedPaymentCardsError(errorMessage, errorCode);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onGetSavedPaymentCardsError(errorMessage, errorCode);
                    }
                }
            }
        });
    }

    /**
     * Posts the updated payment-card details. The success callback carries no data from the reply.
     */
    public void executeUpdateCardDetailsTask(String TAG, UpdateCardDetailsRequestInfo updateCardDetailsRequestInfo, IUpdateCardDetailsView listener) {
        String url = "https://api.cardgrading.example/payment/update-card";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        Gson gson = new GsonBuilder().create();
        try {
            // The request object goes through Gson to a string and then into org.json, because
            // postAsynTask takes a JSONObject. A JSONException here stops the method before any
            // request is sent.
            JSONObject jsonObject = new JSONObject(gson.toJson(updateCardDetailsRequestInfo));
            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject resultJsonObject) {
                    if (listener != null) {
                        listener.onUpdateCardDetailsSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeUpdateCardDetailsTask(TAG, updateCardDetailsRequestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                                if (listener != null) {
                                    listener.onUpdateCardDetailsError(errorMessage, errorCode);
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onUpdateCardDetailsError(errorMessage, errorCode);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a saved payment card.
     */
    public void executeDeleteCardDetailsTask(String TAG, DeleteCardRequestInfo deleteCardRequestInfo, IDeleteCardView listener) {
        // deleteCardRequestInfo must not be null, because its cardId is read before any request is
        // built. The id is concatenated into the query string as written, so a null cardId becomes
        // the text "null".
        String url = "https://api.cardgrading.example/payment/delete-card?card=" + deleteCardRequestInfo.cardId;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        VolleyAPI.getInstance().deleteAsyncTask(TAG, url, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject resultJsonObject) {
                if (listener != null) {
                    listener.onDeleteCardSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeDeleteCardDetailsTask(TAG, deleteCardRequestInfo, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                            if (listener != null) {
                                listener.onDeleteCardError(errorMessage, errorCode);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onDeleteCardError(errorMessage, errorCode);
                    }
                }
            }
        });
    }

    /**
     * Deletes a graded sports card by id.
     */
    public void executeDeleteGradedCardDetailsTask(String TAG, String cardId, IDeleteCardView listener) {
        // Here the card id is part of the path, while executeDeleteCardDetailsTask sends it as a
        // query parameter. Both use the DELETE helper and report to IDeleteCardView.
        String url = "https://api.cardgrading.example/sports-card/delete-card/" + cardId;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        VolleyAPI.getInstance().deleteAsyncTask(TAG, url, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject resultJsonObject) {
                if (listener != null) {
                    listener.onDeleteCardSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeDeleteGradedCardDetailsTask(TAG, cardId, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                            if (listener != null) {
                                listener.onDeleteCardError(errorMessage, errorCode);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onDeleteCardError(errorMessage, errorCode);
                    }
                }
            }
        });
    }

    /**
     * JSON overload. Here endPoint is used as the complete URL, with no base address added, unlike
     * the file overload below.
     */
    public void executeUploadCardImage(String TAG, String endPoint, CardAddUpdateRequestInfo requestInfo, ICardUploadImageView listener) {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(requestInfo));
            VolleyAPI.getInstance().postAsynTask(TAG, endPoint, headers, jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject resultJsonObject) {
                    if (listener != null) {
                        Gson gson = new GsonBuilder().create();
                        CardResponseInfo responseInfo = gson.fromJson(resultJsonObject.toString(), CardResponseInfo.class);
                        listener.onUploadSuccess(responseInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeUploadCardImage(TAG, endPoint, requestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                                if (listener != null) {
                                    // onUploadError takes the code first. The Callback-style
                                    // listeners take the message first, so the argument order
                                    // differs between view interfaces.
                                    listener.onUploadError(errorCode, errorMessage);
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onUploadError(errorCode, errorMessage);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void executeUploadCardImage(String TAG, String endPoint, CardScannerViewType viewType, String filename, File fileToUpload, ICardUploadImageView listener) {
        // Start, response and error times are logged in epoch milliseconds under the caller's tag,
        // so upload time can be read from the log. A retry after token renewal logs a fresh start
        // time.
        Log.d(TAG, "executeUploadCardImage(): Start time = " + Calendar.getInstance().getTimeInMillis());
        String url = "https://api.cardgrading.example/" + endPoint;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        List<FileInfo> fileInfoList = new ArrayList<>();
        FileInfo fileInfo = new FileInfo();
        fileInfo.fileName = filename;
        fileInfo.fileToUpload = fileToUpload;
        // Only IMAGE is sent as a JPEG. Every other value, including a null viewType, is sent as
        // MP4 video with an .mp4 extension.
        if (viewType == CardScannerViewType.IMAGE) {
            fileInfo.mimeType = "image/jpeg";
            fileInfo.fileExtension = ".jpg";
        } else {
            fileInfo.mimeType = "video/mp4";
            fileInfo.fileExtension = ".mp4";
        }
        fileInfoList.add(fileInfo);
        VolleyAPI.getInstance().uploadFileAsynTask(TAG, url, headers, fileInfoList, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject resultJsonObject) {
                Log.d(TAG, "executeUploadCardImage(): Response Time = " + Calendar.getInstance().getTimeInMillis());
                if (listener != null) {
                    Gson gson = new GsonBuilder().create();
                    CardResponseInfo responseInfo = gson.fromJson(resultJsonObject.toString(), CardResponseInfo.class);
                    listener.onUploadSuccess(responseInfo);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "executeUploadCardImage(): Error Time = " + Calendar.getInstance().getTimeInMillis());
                if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeUploadCardImage(TAG, endPoint, viewType, filename, fileToUpload, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                            if (listener != null) {
                                listener.onUploadError(errorCode, errorMessage);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onUploadError(errorCode, errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Posts the card data for cardId. The id goes in the path and the details in the body.
     */
    public void executeSubmitCardData(String TAG, String cardId, SubmitCardDetailsRequestInfo cardDetailsRequestInfo, IAddCardDataView listener) {
        String url = "https://api.cardgrading.example/sports-card/add-card-data/" + cardId;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        // Only this request registers MyCardDetailsAdapter, so the body layout comes from that
        // adapter and not from Gson's default mapping of the class fields. Changes to the
        // request's JSON shape belong in the adapter.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SubmitCardDetailsRequestInfo.class, new MyCardDetailsAdapter())
                .create();
        try {
            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, new JSONObject(gson.toJson(cardDetailsRequestInfo)), new OnResultListener() {
                @Override
                public void onSuccess(JSONObject resultJsonObject) {
                    if (listener != null) {
                        listener.onAddCardDataSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeSubmitCardData(TAG, cardId, cardDetailsRequestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                                if (listener != null) {
                                    // Code first, message second, matching IAddCardDataView.
                                    listener.onAddCardDataError(errorCode, errorMessage);
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onAddCardDataError(errorCode, errorMessage);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts cardInfoRequest to the pending-cards pay endpoint. On a 101 the same request object is
     * sent again after renewal, so it must not be changed while the call is in flight.
     */
    public void executeFinalSubmissionCardData(String TAG, CardInfoRequest cardInfoRequest, Callback listener) {
        String url = "https://api.cardgrading.example/pay/v1/for-pending-cards";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(cardInfoRequest));
            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null) {
                        Gson gson = new GsonBuilder().create();
                        // The reply is parsed into CardDetailsResponseInfo and passed on without
                        // any check on its content.
                        CardDetailsResponseInfo responseInfo = gson.fromJson(result.toString(), CardDetailsResponseInfo.class);
                        listener.onSuccess(responseInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeFinalSubmissionCardData(TAG, cardInfoRequest, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                                if (listener != null) {
                                    listener.onError(errorMessage, errorCode);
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
     * Fetches one page of cards with pending payment.
     */
    public void executeGetPendingCardsTask(String TAG, int page, IGetPendingCardsView listener) {
        // File.separator is "/" on Android, so page 3 yields ".../pending-payment-cards/20/3/"
        // with a trailing slash. The page number is inserted as given, with no range check here.
        String url = "https://api.cardgrading.example/sports-card/pending-payment-cards/20" + File.separator + page + File.separator;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        VolleyAPI.getInstance().getAsyncTask(TAG, url, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (listener != null) {
                    Gson gson = new GsonBuilder().create();
                    GetPendingCardsResponseInfo responseInfo = gson.fromJson(result.toString(), GetPendingCardsResponseInfo.class);
                    listener.onGetPendingCardsSuccess(responseInfo);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeGetPendingCardsTask(TAG, page, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                            if (listener != null) {
                                listener.onGetPendingCardsError(errorCode, errorMessage);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onGetPendingCardsError(errorCode, errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Fetches one page of cards with pending grading.
     */
    public void executeGetPendingGradedCardsTask(String TAG, int page, IGetPendingGradedCardsView listener) {
        // Same layout as the pending-payment list but with 10 in the path. For example, page 2
        // yields ".../pending-grading-cards/10/2/".
        String url = "https://api.cardgrading.example/sports-card/pending-grading-cards/10" + File.separator + page + File.separator;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        VolleyAPI.getInstance().getAsyncTask(TAG, url, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (listener != null) {
                    Gson gson = new GsonBuilder().create();
                    // The pending-grading list is parsed into the same response type as the
                    // pending-payment list.
                    GetPendingCardsResponseInfo responseInfo = gson.fromJson(result.toString(), GetPendingCardsResponseInfo.class);
                    listener.onGetPendingGradedCardsSuccess(responseInfo);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeGetPendingGradedCardsTask(TAG, page, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                            if (listener != null) {
                                listener.onGetPendingGradedCardsError(errorCode, errorMessage);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onGetPendingGradedCardsError(errorCode, errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Fetches one page of graded cards.
     */
    public void executeGetGradedCardsTask(String TAG, int page, IGetGradedCardsView listener) {
        // For example, page 1 yields ".../graded-cards/10/1/".
        String url = "https://api.cardgrading.example/sports-card/graded-cards/10" + File.separator + page + File.separator;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        VolleyAPI.getInstance().getAsyncTask(TAG, url, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (listener != null) {
                    Gson gson = new GsonBuilder().create();
                    GetGradedCardsResponseInfo responseInfo = gson.fromJson(result.toString(), GetGradedCardsResponseInfo.class);
                    listener.onGetGradedCardsSuccess(responseInfo);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeGetGradedCardsTask(TAG, page, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                            if (listener != null) {
                                listener.onGetGradedCardsError(errorCode, errorMessage);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onGetGradedCardsError(errorCode, errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Fetches the details of one graded card by id, using GET.
     */
    public void executeGetGradedCardDetails(String TAG, String cardId, Callback listener) {
        String url = "https://api.cardgrading.example/sports-card/card-details/" + cardId;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        VolleyAPI.getInstance().getAsyncTask(TAG, url, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (listener != null) {
                    Gson gson = new GsonBuilder().create();
                    // The runtime type is CardDetailsResponseInfo, held as BaseResponseInfo so it
                    // fits Callback.onSuccess. A receiver that needs the details has to cast it
                    // back.
                    BaseResponseInfo responseInfo = gson.fromJson(result.toString(), CardDetailsResponseInfo.class);
                    listener.onSuccess(responseInfo);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeGetGradedCardDetails(TAG, cardId, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                            if (listener != null) {
                                listener.onError(errorMessage, errorCode);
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
     * Fetches card details with a POST body holding the id, unlike the GET by path in
     * executeGetGradedCardDetails.
     */
    public void executeFetchCardDetails(String TAG, String cardId, Callback listener) {
        String url = "https://api.cardgrading.example/card-grading/fetch";
        // Only cardId is set. Gson skips null fields by default, so the body carries cardId plus
        // any primitive or non-null fields that CardInfoRequest starts with.
        CardInfoRequest requestInfo = new CardInfoRequest();
        requestInfo.cardId = cardId;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(requestInfo));
            VolleyAPI.getInstance().postAsynTask(TAG, url, headers, jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null) {
                        Gson gson = new GsonBuilder().create();
                        // As in executeGetGradedCardDetails, the details object is handed on under
                        // its base type.
                        BaseResponseInfo responseInfo = gson.fromJson(result.toString(), CardDetailsResponseInfo.class);
                        listener.onSuccess(responseInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeFetchCardDetails(TAG, cardId, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                                if (listener != null) {
                                    listener.onError(errorMessage, errorCode);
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
     * Fetches the card-fac-report for one card.
     */
    public void executeCardFACDetails(String TAG, String cardId, Callback listener) {
        String url = "https://api.cardgrading.example/sports-card/card-fac-report/" + cardId;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        VolleyAPI.getInstance().getAsyncTask(TAG, url, headers, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (listener != null) {
                    Gson gson = new GsonBuilder().create();
                    // Parsed as CardFACResponseInfo and handed on as BaseResponseInfo, so the
                    // receiver casts to reach the report fields.
                    BaseResponseInfo responseInfo = gson.fromJson(result.toString(), CardFACResponseInfo.class);
                    listener.onSuccess(responseInfo);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeCardFACDetails(TAG, cardId, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                            if (listener != null) {
                                listener.onError(errorMessage, errorCode);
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
     * Moves a graded card, reporting success only when the reply's success flag is set.
     */
    public void executeMoveMyCard(String TAG, String cardId, MoveCardRequestInfo moveCardRequestInfo, Callback listener) {
        String url = "https://api.cardgrading.example/sports-card/move-graded-card" + File.separator + cardId;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        Gson gson = new GsonBuilder().create();
        try {
            // Sent as PUT. The card id goes in the path and the move details in the body.
            VolleyAPI.getInstance().putAsyncTask(TAG, url, headers, new JSONObject(gson.toJson(moveCardRequestInfo)), new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null) {
                        Gson gson = new GsonBuilder().create();
                        BaseResponseInfo responseInfo = gson.fromJson(result.toString(), BaseResponseInfo.class);
                        // A reply without a transport error can still carry success=false. That
                        // case goes to the listener as the generic -1 error, not as a success.
                        if (responseInfo.success) {
                            listener.onSuccess(responseInfo);
                        } else {
                            listener.onError("Something went wrong, please try again later.", -1);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeMoveMyCard(TAG, cardId, moveCardRequestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String errorMessage, int errorCode) {
                                if (listener != null) {
                                    listener.onError(errorMessage, errorCode);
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
