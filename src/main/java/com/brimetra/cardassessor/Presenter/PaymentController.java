package com.brimetra.cardassessor.Presenter;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.BillingRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.CardRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.PaymentRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.SaleItemPaymentRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetPaymentStatusResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.SaveCardClientSecretResponseInfo;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IGetRefreshTokenView;
import com.brimetra.cardassessor.Presenter.Views.IPaymentProcessView;
import com.brimetra.cardassessor.Presenter.Views.ISaveCardClientSecretView;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.brimetra.cardassessor.Volley.APIErrorHandler;
import com.brimetra.cardassessor.Volley.OnResultListener;
import com.brimetra.cardassessor.Volley.VolleyAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmSetupIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles saving a card and making payments. One instance is created lazily. A call that fails
 * with error code 101 renews the auth token and then runs again.
 */
public class PaymentController extends BaseController {
    private static PaymentController mInstance;

    private PaymentController() {}

    /**
     * Created on the first call. Every later call returns that same instance.
     */
    public static PaymentController getInstance() {
        if (mInstance == null) {
            mInstance = new PaymentController();
        }
        return mInstance;
    }

    /**
     * Fetches a client secret for saving a card and passes only that string to the listener. With
     * a null listener the request is still sent and the result is dropped.
     */
    public void executeSaveCardClientSecretTask(String TAG, ISaveCardClientSecretView listener) {
        Map<String, String> authHeader = new HashMap<>();
        // The token is read from PrefStore on every call, so a re-run after renewal reads the
        // stored value again instead of reusing this map.
        authHeader.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        VolleyAPI.getInstance().getAsyncTask(TAG, "https://api.gradingapp.example/payment/save-card-client-secret", authHeader, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (listener != null) {
                    SaveCardClientSecretResponseInfo responseObj = new GsonBuilder().create().fromJson(result.toString(), SaveCardClientSecretResponseInfo.class);
                    // Expects the body to hold a data object. Nothing else from the response
                    // reaches the listener.
                    listener.onSavedCardClientSecretSuccess(responseObj.data.clientSecret);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Code 101 renews the token and then repeats this whole method with the same TAG
                // and listener. Each further 101 starts the cycle again.
                if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeSaveCardClientSecretTask(TAG, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String message, int errorCode) {
                            // A failed renewal reports the renewal's own message and code, not the
                            // original 101 error.
                            if (listener != null) {
                                listener.onsavedCardClientSecretError(message,errorCode);
                            }
                        }
                    });
                }else if (listener != null) {
                    listener.onsavedCardClientSecretError(errorMessage,errorCode);
                }
            }
        });
    }

    /**
     * Confirms a Stripe SetupIntent with the typed card details and the billing name. No listener
     * is taken, so the outcome reaches the caller only through the Stripe instance and the host
     * passed in. Keep this overload in step with the Fragment one.
     */
    public void executeSaveCardTask(Activity activity, Stripe stripe, CardRequestInfo cardInfo, BillingRequestInfo billingInfo, String clientSecret) {
        PaymentMethod.BillingDetails billingDetails = new PaymentMethod.BillingDetails.Builder().setName(billingInfo.customerName).build();
        ConfirmSetupIntentParams params = ConfirmSetupIntentParams.create(PaymentMethodCreateParams.create(new PaymentMethodCreateParams.Card.Builder()
                .setNumber(cardInfo.cardNumber)
                .setExpiryMonth(Integer.valueOf(cardInfo.expiryMonth))
                .setExpiryYear(Integer.valueOf(cardInfo.expiryYear))
                .setCvc(cardInfo.cvv)
                .build(), billingDetails), clientSecret
        );
        stripe.confirmSetupIntent(activity, params);
    }

    /**
     * Same steps as the Activity overload, with a Fragment as the host.
     */
    public void executeSaveCardTask(Fragment fragment, Stripe stripe, CardRequestInfo cardInfo, BillingRequestInfo billingInfo, String clientSecret){
        PaymentMethod.BillingDetails billingDetails = new PaymentMethod.BillingDetails.Builder().setName(billingInfo.customerName).build();
        ConfirmSetupIntentParams params = ConfirmSetupIntentParams.create(PaymentMethodCreateParams.create(new PaymentMethodCreateParams.Card.Builder()
                .setNumber(cardInfo.cardNumber)
                .setExpiryMonth(Integer.valueOf(cardInfo.expiryMonth))
                .setExpiryYear(Integer.valueOf(cardInfo.expiryYear))
                .setCvc(cardInfo.cvv)
                .build(), billingDetails), clientSecret
        );
        stripe.confirmSetupIntent(fragment,params);
    }

    /**
     * Posts a subscription payment. If serializing the request throws, nothing is sent and the
     * listener is never called.
     */
    public void executePaymentTask(String TAG, final PaymentRequestInfo paymentRequestInfo, IPaymentProcessView listener) {
        Map<String, String> authHeader = new HashMap<>();
        authHeader.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        Gson gson = new GsonBuilder().create();
        try {
            // Default Gson leaves null fields out of the JSON body.
            JSONObject paymentParams = new JSONObject(gson.toJson(paymentRequestInfo));
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.gradingapp.example/pay/for-subscription", authHeader, paymentParams, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null) {
                        GetPaymentStatusResponseInfo responseObj = new GsonBuilder().create().fromJson(result.toString(), GetPaymentStatusResponseInfo.class);
                        listener.onPaymentSuccess(responseObj);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executePaymentTask(TAG, paymentRequestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String message, int errorCode) {
                                if (listener != null) {
                                    // This listener takes the code first and the message second,
                                    // the reverse order of Callback.onError.
                                    listener.onPaymentError(errorCode,message);
                                }
                            }
                        });
                    } else if (listener != null) {
                        listener.onPaymentError(errorCode,errorMessage);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pays for a sale item by posting to a different host than the other payment calls.
     */
    public void executeSaleItemPaymentTask(String TAG, final SaleItemPaymentRequestInfo saleItemPaymentInfo, Callback listener) {
        Map<String, String> authHeader = new HashMap<>();
        authHeader.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        // Set before serializing so the value is in the body. This writes to the caller's object,
        // and a re-run after renewal sets the same value again.
        saleItemPaymentInfo.action = "payment";
        try {
            Gson gson = new GsonBuilder().create();
            JSONObject paymentParams = new JSONObject(gson.toJson(saleItemPaymentInfo));
            VolleyAPI.getInstance().postAsynTask(TAG, "https://items.gradingapp.example/api", authHeader, paymentParams, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (listener != null){
                        // Parsed as GetPaymentStatusResponseInfo but passed on as
                        // BaseResponseInfo, so the listener has to cast to read payment fields.
                        BaseResponseInfo responseObj = new GsonBuilder().create().fromJson(result.toString(), GetPaymentStatusResponseInfo.class);
                        listener.onSuccess(responseObj);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (errorCode == APIErrorHandler.AUTH_TOKEN_EXPIRED_CODE) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                executeSaleItemPaymentTask(TAG,saleItemPaymentInfo, listener);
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
