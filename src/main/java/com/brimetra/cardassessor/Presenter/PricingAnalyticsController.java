package com.brimetra.cardassessor.Presenter;

import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.CreateJobRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.EbayCardsRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.GetGradeAnalyticsRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.GetJobRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.PricingFetchRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.EbayPricingResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetGradeAnalyticsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetPriceAnalyticsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.JobResponseInfo;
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
 * Handles grading jobs, grade and price analytics, and card listings. Each call posts a
 * Gson-serialized request with the stored auth token. Error code 101 renews the token and re-runs
 * the same call. A null listener still sends the request, and the result is dropped.
 */
public class PricingAnalyticsController extends BaseController {

    public static PricingAnalyticsController mInstance;

    private PricingAnalyticsController() {}

    /**
     * Created on the first call. Later calls return the same instance.
     */
    public static PricingAnalyticsController getInstance() {
        if (mInstance == null) {
            mInstance = new PricingAnalyticsController();
        }
        return mInstance;
    }

    /**
     * Creates a job. The listener hears of success only when the body's success flag is true. A
     * false flag reaches onError with the generic message and code -1.
     */
    public void executeCreateJobTask(String TAG, final CreateJobRequestInfo createJobRequestInfo, Callback listener) {
        Map<String, String> authHeader = new HashMap<>();
        // Read on every call, so a re-run after renewal reads the stored token again instead of
        // reusing an old map.
        authHeader.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        Gson gson = new GsonBuilder().create();
        try {
            // Default Gson omits null fields from the body. A JSONException here means no request
            // is sent and the listener is never called.
            JSONObject createJobParam = new JSONObject(gson.toJson(createJobRequestInfo));
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.gradingapp.example/api/v1/job/create", authHeader, createJobParam, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null) {
                        BaseResponseInfo resObj = new GsonBuilder().create().fromJson(result.toString(), JobResponseInfo.class);
                        // Unlike executeJobStatusTask, which forwards every parsed body whatever
                        // its flag.
                        if (resObj.success) {
                            listener.onSuccess(resObj);
                        } else {
                            listener.onError("Something went wrong, please try again later.", -1);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Renews, then repeats with the same request object. Each further 101 starts
                    // another renewal.
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeCreateJobTask(TAG, createJobRequestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String message, int errorCode) {
                                // Reports the renewal failure's message and code, not the original
                                // error.
                                if (listener != null) {
                                    listener.onError(message,errorCode);
                                }
                            }
                        });
                    } else if (listener != null) {
                        listener.onError(errorMessage,errorCode);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a job's status. Every parsed body reaches onSuccess whatever its success flag, so
     * the listener has to read the flag itself.
     */
    public void executeJobStatusTask(String TAG, final GetJobRequestInfo jobStatusRequestInfo, Callback listener) {
        Map<String, String> authHeader = new HashMap<>();
        authHeader.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jobStatusParam = new JSONObject(gson.toJson(jobStatusRequestInfo));
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.gradingapp.example/api/v1/job/status", authHeader, jobStatusParam, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null) {
                        // Parsed as JobResponseInfo but typed as BaseResponseInfo, so the listener
                        // casts to read the job fields.
                        BaseResponseInfo resObj = new GsonBuilder().create().fromJson(result.toString(), JobResponseInfo.class);
                        listener.onSuccess(resObj);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeJobStatusTask(TAG, jobStatusRequestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String message, int errorCode) {
                                if (listener != null) {
                                    listener.onError(message,errorCode);
                                }
                            }
                        });
                    } else if (listener != null) {
                        listener.onError(errorMessage,errorCode);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches grade analytics. The parameter is not declared final, but the anonymous listener
     * captures it for the re-run. It therefore has to stay effectively final and cannot be
     * reassigned in this method.
     */
    public void executeGetGradeAnalyticsTask(String TAG, GetGradeAnalyticsRequestInfo gradeAnalyticsRequestInfo, Callback listener) {
        Map<String, String> authHeader = new HashMap<>();
        authHeader.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject gradeAnalyticsRequestParam = new JSONObject(gson.toJson(gradeAnalyticsRequestInfo));
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.gradingapp.example/api/v1/cards/get-grade-analytics", authHeader, gradeAnalyticsRequestParam, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null){
                        GetGradeAnalyticsResponseInfo responseObj = new GsonBuilder().create().fromJson(result.toString(), GetGradeAnalyticsResponseInfo.class);
                        listener.onSuccess(responseObj);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeGetGradeAnalyticsTask(TAG, gradeAnalyticsRequestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String message, int errorCode) {
                                if (listener != null) {
                                    listener.onError(message,errorCode);
                                }
                            }
                        });
                    } else if (listener != null) {
                        listener.onError(errorMessage,errorCode);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches card listings and parses the reply as EbayPricingResponseInfo. The request object is
     * captured for the re-run, so it cannot be reassigned here.
     */
    public void executeGetEbayCardsTask(String TAG, EbayCardsRequestInfo ebayCardsRequestInfo, Callback listener) {
        Map<String, String> authHeader = new HashMap<>();
        authHeader.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject cardListRequestParam = new JSONObject(gson.toJson(ebayCardsRequestInfo));
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.gradingapp.example/api/v1/cards/get", authHeader, cardListRequestParam, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null){
                        EbayPricingResponseInfo responseObj = new GsonBuilder().create().fromJson(result.toString(), EbayPricingResponseInfo.class);
                        listener.onSuccess(responseObj);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeGetEbayCardsTask(TAG, ebayCardsRequestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String message, int errorCode) {
                                if (listener != null) {
                                    listener.onError(message,errorCode);
                                }
                            }
                        });
                    } else if (listener != null) {
                        listener.onError(errorMessage,errorCode);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches price analytics. It follows the same flow as the other calls, and every parsed body
     * is forwarded whatever its success flag.
     */
    public void executeGetPriceAnalyticsTask(String TAG, final PricingFetchRequestInfo pricingFetchRequestInfo, Callback listener){
        Map<String, String> authHeader = new HashMap<>();
        authHeader.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject pricingFetchParam = new JSONObject(gson.toJson(pricingFetchRequestInfo));
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.gradingapp.example/api/v1/cards/get-price-analytics", authHeader, pricingFetchParam, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null){
                        GetPriceAnalyticsResponseInfo responseObj = new GsonBuilder().create().fromJson(result.toString(), GetPriceAnalyticsResponseInfo.class);
                        listener.onSuccess(responseObj);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeGetPriceAnalyticsTask(TAG, pricingFetchRequestInfo,listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String message, int errorCode) {
                                if (listener != null){
                                    listener.onError(message,errorCode);
                                }
                            }
                        });
                    } else if (listener != null){
                        listener.onError(errorMessage,errorCode);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
