/*
 * Sends the app's account requests (registration, the sign-ins, profile, password, OTP,
 * notification settings, sign-out, deletion and eBay drafts) through the shared VolleyAPI. Gson
 * turns each request object into a JSON body and each response into a model object that is handed
 * to a view callback. Authenticated calls send AUTH_TOKEN_KEY from PrefStore as x-auth-token. On
 * error code 101 they ask executeRenewAuthToken for a new token and, if that succeeds, call
 * themselves again with the same arguments. eBay calls send the stored EBAY_ACCESS_TOKEN instead,
 * and successful sign-ins write the sign-up type and user object to PrefStore.
 */
package com.brimetra.cardassessor.Presenter;

import android.text.TextUtils;
import android.util.Log;

import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.ChangePasswordRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.EbaySignInRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.FileInfo;
import com.brimetra.cardassessor.Model.RequestModel.ForgotPasswordRequest;
import com.brimetra.cardassessor.Model.RequestModel.ResetPasswordRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.ShareViaEbayRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.SignInRequest;
import com.brimetra.cardassessor.Model.RequestModel.SignInWithFBRequest;
import com.brimetra.cardassessor.Model.RequestModel.SignInWithTwitterRequest;
import com.brimetra.cardassessor.Model.RequestModel.SignOutRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.SignupRequest;
import com.brimetra.cardassessor.Model.RequestModel.UpdateUserNameRequest;
import com.brimetra.cardassessor.Model.RequestModel.UpdateUserRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.UploadProfilePicRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.VerifyOtpRequest;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.EbayGetUserDetailsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetEbayAccessTokenResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetNotificationSettingsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.ShareViaEbayResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.UserResponseInfo;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IAutheticationView;
import com.brimetra.cardassessor.Presenter.Views.IChangePasswordView;
import com.brimetra.cardassessor.Presenter.Views.IEbayGetOAuthTokenView;
import com.brimetra.cardassessor.Presenter.Views.IEbayGetUserDetailsView;
import com.brimetra.cardassessor.Presenter.Views.IFCMView;
import com.brimetra.cardassessor.Presenter.Views.IGetNotificationSettingsView;
import com.brimetra.cardassessor.Presenter.Views.IGetRefreshEbayAccessTokenView;
import com.brimetra.cardassessor.Presenter.Views.IGetRefreshTokenView;
import com.brimetra.cardassessor.Presenter.Views.IGetUserDetailsView;
import com.brimetra.cardassessor.Presenter.Views.IShareViaEbayView;
import com.brimetra.cardassessor.Presenter.Views.ISignOutView;
import com.brimetra.cardassessor.Presenter.Views.IUpdateNotificationSettingsView;
import com.brimetra.cardassessor.Presenter.Views.IUpdateUsernameView;
import com.brimetra.cardassessor.Presenter.Views.IUploadPictureView;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.brimetra.cardassessor.Volley.OnResultListener;
import com.brimetra.cardassessor.Volley.VolleyAPI;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared controller whose only field is the instance reference, so each call's request,
 * headers and view live in local variables captured by the anonymous result listeners.
 */
public class UserController extends BaseController {

    /**
     * Sole instance, held in a static field once getInstance creates it.
     */
    private static UserController mInstance;

    /**
     * Private so that getInstance is the only way to obtain a controller.
     */
    private UserController() {
    }

    /**
     * Returns the shared controller, creating it on the first call; every later call returns that
     * same object.
     */
    public static UserController getInstance() {
        if (mInstance == null)
            mInstance = new UserController();
        return mInstance;
    }

    /**
     * Get user's informations
     *
     * @param TAG
     * @param listener
     */
    public void executeGetUserDetails(String TAG, IGetUserDetailsView listener) {
        // The header map is built fresh on every call rather than cached, so a retry after renewal
        // sends whatever token is stored under AUTH_TOKEN_KEY at that moment.
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        // GET with headers; the result arrives later through the anonymous OnResultListener, so
        // this method returns before either the success or the error callback runs.
        VolleyAPI.getInstance().getAsyncTask(TAG, "https://api.cardservice.example/user/user-details", requestHeaders, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (listener != null) {
                    // Parsing happens only when a listener exists, since the parsed object has no
                    // other consumer here.
                    Gson gson = new GsonBuilder().create();
                    GettUserDetailsResponseInfo userDetailsInfo = gson.fromJson(response.toString(), GettUserDetailsResponseInfo.class);
                    listener.onGetUserDetailsSuccess(userDetailsInfo);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                // Code 101 is the only error that starts renewal; every other code goes straight
                // to the view. Example: a 101, then renewal succeeds, then executeGetUserDetails
                // runs again with the same TAG and listener, so the view hears only about that
                // second attempt.
                if (errorCode == 101) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            // Re-entering through the public method rebuilds the header map, which
                            // is how the renewed token reaches the retried request.
                            executeGetUserDetails(TAG, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String error, int errorCode) {
                            // When renewal fails, the view receives the renewal's own message and
                            // code, not the original 101 failure.
                            if (listener != null)
                                listener.onGetUserDetailsError(error, errorCode);
                        }
                    });
                } else if (listener != null)
                    listener.onGetUserDetailsError(error, errorCode);
            }
        });
    }

    /**
     * Execute user sign-up process
     *
     * @param TAG
     * @param signupRequestInfo
     * @param listener
     */
    public void executeSignupTask(String TAG, SignupRequest signupRequestInfo, IAutheticationView listener) {
        // Gson serialises the request object's fields to a JSON string, and JSONObject re-parses
        // it so VolleyAPI can send it as the body; Gson leaves null fields out by default.
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(signupRequestInfo));
            // Registration uses the header-less postAsyncTask and has no renewal branch, so a 101
            // here is reported like any other error.
            VolleyAPI.getInstance().postAsyncTask(TAG, "https://api.cardservice.example/user/register-user", jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        Gson gson = new GsonBuilder().create();
                        GettUserDetailsResponseInfo userDetailsInfo = gson.fromJson(response.toString(), GettUserDetailsResponseInfo.class);
                        // Store sign-up type for the user
                        if (userDetailsInfo != null && userDetailsInfo.data != null && userDetailsInfo.data.user != null &&
                                !TextUtils.isEmpty(userDetailsInfo.data.user.signupType)) {
                            // Sign-up type and user are saved only when the response carries a
                            // user with a non-empty signupType; otherwise the previously stored
                            // values are left as they were and the view is still notified.
                            PrefStore appPrefStore = PrefStore.getInstance(BrimeTraApplication.getAppContext());
                            appPrefStore.setStringData("SIGN_UP_TYPE_KEY", userDetailsInfo.data.user.signupType);
                            // The user object is stored as its Gson JSON text under USER_ID_KEY,
                            // the same key executeUpdateUserNameTask later overwrites with an
                            // edited copy.
                            appPrefStore.setStringData("USER_ID_KEY", gson.toJson(userDetailsInfo.data.user));
                        }
                        // The parsed response is passed on whether or not anything was stored, so
                        // the view may receive an object whose data or user is null.
                        listener.onAuthenticationSuccess(userDetailsInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    // Errors reach onAutheticationError with message first and code second, the
                    // reverse of OnResultListener's order.
                    if (listener != null)
                        listener.onAutheticationError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Execute user sign-in task.
     *
     * @param TAG
     * @param signInRequestInfo
     * @param listener
     */
    public void executeSignInTask(String TAG, SignInRequest signInRequestInfo, IAutheticationView listener) {
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(signInRequestInfo));
            // Credentials go to the sign-in endpoint without an auth header. The response handling
            // matches registration: store the sign-up type and user, then notify the view.
            VolleyAPI.getInstance().postAsyncTask(TAG, "https://api.cardservice.example/authenticate/sign-in-user", jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        Gson gson = new GsonBuilder().create();
                        GettUserDetailsResponseInfo userDetailsInfo = gson.fromJson(response.toString(), GettUserDetailsResponseInfo.class);
                        // Store sign-up type for the user
                        if (userDetailsInfo != null && userDetailsInfo.data != null && userDetailsInfo.data.user != null &&
                                !TextUtils.isEmpty(userDetailsInfo.data.user.signupType)) {
                            // Every sign-in variant writes SIGN_UP_TYPE_KEY, so it holds the
                            // signupType of whichever sign-in or registration succeeded most
                            // recently.
                            PrefStore appPrefStore = PrefStore.getInstance(BrimeTraApplication.getAppContext());
                            appPrefStore.setStringData("SIGN_UP_TYPE_KEY", userDetailsInfo.data.user.signupType);
                            appPrefStore.setStringData("USER_ID_KEY", gson.toJson(userDetailsInfo.data.user));
                        }
                        listener.onAuthenticationSuccess(userDetailsInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (listener != null)
                        listener.onAutheticationError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * to sign in with Facebook
     *
     * @param TAG
     * @param signInWithFBRequest
     * @param listener
     */
    public void executeSignInWithFBTask(String TAG, SignInWithFBRequest signInWithFBRequest, IAutheticationView listener) {
        Gson gson = new GsonBuilder().create();
        try {
            // The Facebook request object is serialised as-is, so whatever fields it holds become
            // the JSON body.
            JSONObject jsonObject = new JSONObject(gson.toJson(signInWithFBRequest));
            // Facebook sign-in shares the response path of the other sign-ins; only the endpoint
            // and request type differ.
            VolleyAPI.getInstance().postAsyncTask(TAG, "https://api.cardservice.example/authenticate/sign-in-with-facebook", jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        Gson gson = new GsonBuilder().create();
                        GettUserDetailsResponseInfo userDetailsInfo = gson.fromJson(response.toString(), GettUserDetailsResponseInfo.class);
                        // Store sign-up type for the user
                        if (userDetailsInfo != null && userDetailsInfo.data != null && userDetailsInfo.data.user != null &&
                                !TextUtils.isEmpty(userDetailsInfo.data.user.signupType)) {
                            PrefStore appPrefStore = PrefStore.getInstance(BrimeTraApplication.getAppContext());
                            appPrefStore.setStringData("SIGN_UP_TYPE_KEY", userDetailsInfo.data.user.signupType);
                            appPrefStore.setStringData("USER_ID_KEY", gson.toJson(userDetailsInfo.data.user));
                        }
                        listener.onAuthenticationSuccess(userDetailsInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (listener != null)
                        listener.onAutheticationError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Execute sign-in with twitter task.
     *
     * @param TAG
     * @param signInWithTwitterRequest
     * @param listener
     */
    public void executeSignInWithTwitterTask(String TAG, SignInWithTwitterRequest signInWithTwitterRequest, IAutheticationView listener) {
        Gson gson = new GsonBuilder().create();
        try {
            // Twitter sign-in also posts without x-auth-token, and its failures never reach
            // executeRenewAuthToken.
            JSONObject jsonObject = new JSONObject(gson.toJson(signInWithTwitterRequest));
            VolleyAPI.getInstance().postAsyncTask(TAG, "https://api.cardservice.example/authenticate/sign-in-with-twitter", jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        Gson gson = new GsonBuilder().create();
                        GettUserDetailsResponseInfo userDetailsInfo = gson.fromJson(response.toString(), GettUserDetailsResponseInfo.class);
                        // Store sign-up type for the user
                        if (userDetailsInfo != null && userDetailsInfo.data != null && userDetailsInfo.data.user != null &&
                                !TextUtils.isEmpty(userDetailsInfo.data.user.signupType)) {
                            PrefStore appPrefStore = PrefStore.getInstance(BrimeTraApplication.getAppContext());
                            appPrefStore.setStringData("SIGN_UP_TYPE_KEY", userDetailsInfo.data.user.signupType);
                            appPrefStore.setStringData("USER_ID_KEY", gson.toJson(userDetailsInfo.data.user));
                        }
                        listener.onAuthenticationSuccess(userDetailsInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (listener != null)
                        listener.onAutheticationError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A method to call API to update the username
     *
     * @param TAG
     * @param updateUserNameRequest
     * @param listener
     */
    public void executeUpdateUserNameTask(String TAG, UpdateUserNameRequest updateUserNameRequest, IUpdateUsernameView listener) {
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(updateUserNameRequest));
            // postAsynTask is the variant that takes headers, unlike postAsyncTask used by the
            // unauthenticated calls above.
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.cardservice.example/user/add-update-username", requestHeaders, jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    Gson gson = new GsonBuilder().create();
                    GettUserDetailsResponseInfo userDetailsResponse = gson.fromJson(response.toString(), GettUserDetailsResponseInfo.class);
                    // The cached user changes only if the server echoes back a non-empty username;
                    // otherwise the view is still told of success and the stored record keeps its
                    // old value.
                    if (userDetailsResponse != null && userDetailsResponse.data != null && userDetailsResponse.data.user != null && !TextUtils.isEmpty(userDetailsResponse.data.user.username)) {
                        // Only username is replaced on the user from CommonUtils.getUserInfo; all
                        // other fields keep their values, and the whole object is written back as
                        // JSON under USER_ID_KEY.
                        UserResponseInfo userInfo = CommonUtils.getUserInfo();
                        userInfo.username = userDetailsResponse.data.user.username;
                        PrefStore.getInstance(BrimeTraApplication.getAppContext()).setStringData("USER_ID_KEY", gson.toJson(userInfo));
                        // Reads the key back from PrefStore rather than printing userInfo, so the
                        // log shows the value PrefStore returns after the write.
                        Log.d(TAG, "executeUpdateUserNameTask() USER_INFO: " + PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("USER_ID_KEY"));
                    }
                    // Unlike the sign-in callbacks, the preference update runs even when the
                    // listener is null; only the notification is guarded.
                    if (listener != null)
                        listener.onUpdateUserNameSuccess();
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (errorCode == 101) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                // The retry resends the same UpdateUserNameRequest, re-serialised
                                // from its current fields into a new JSON body.
                                executeUpdateUserNameTask(TAG, updateUserNameRequest, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String error, int errorCode) {
                                if (listener != null)
                                    listener.onUpdateUserNameError(error, errorCode);
                            }
                        });
                    } else if (listener != null)
                        listener.onUpdateUserNameError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A method to call API to upload user's profile picture
     *
     * @param TAG
     * @param uploadProfilePicRequest
     * @param listener
     */
    public void executeUploadUserProfilePic(String TAG, UploadProfilePicRequestInfo uploadProfilePicRequest, Callback listener) {
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        Gson gson = new GsonBuilder().create();
        try {
            // This overload sends the picture inside a JSON body built from
            // UploadProfilePicRequestInfo. The overload below sends a File to the same endpoint
            // through uploadFileAsynTask.
            JSONObject jsonObject = new JSONObject(gson.toJson(uploadProfilePicRequest));
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.cardservice.example/user/v1/add-update-profile-picture", requestHeaders, jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Success carries no data: the Callback receives null, so callers must not
                    // read the argument.
                    if (listener != null)
                        listener.onSuccess(null);
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (errorCode == 101) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                // Passing an UploadProfilePicRequestInfo picks this same JSON
                                // overload for the retry.
                                executeUploadUserProfilePic(TAG, uploadProfilePicRequest, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String error, int errorCode) {
                                if (listener != null)
                                    listener.onError(error, errorCode);
                            }
                        });
                    } else if (listener != null)
                        listener.onError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A method to call API to upload user's profile picture
     *
     * @param TAG
     * @param listener
     */
    public void executeUploadUserProfilePic(String TAG, File fileToUpload, IUploadPictureView listener) {
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        // File list to upload
        List<FileInfo> filesToUpload = new ArrayList<>();
        // Builds a single-entry list. The name, MIME type and extension are fixed strings, so
        // every upload is described to VolleyAPI as a JPEG named profilePicture, whatever the
        // File's own name or content.
        FileInfo fileInfoObj = new FileInfo();
        fileInfoObj.fileName = "profilePicture";
        fileInfoObj.fileToUpload = fileToUpload;
        fileInfoObj.mimeType = "image/jpeg";
        fileInfoObj.fileExtension = ".jpg";
        filesToUpload.add(fileInfoObj);

        // The response body is ignored; the view learns only whether the upload succeeded or
        // failed.
        VolleyAPI.getInstance().uploadFileAsynTask(TAG, "https://api.cardservice.example/user/v1/add-update-profile-picture", requestHeaders, filesToUpload, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (listener != null)
                    listener.onUploadPictureSuccess();
            }

            @Override
            public void onError(int errorCode, String error) {
                if (errorCode == 101) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            // Passing the File again selects this overload, and the retry builds a
                            // fresh FileInfo list from it.
                            executeUploadUserProfilePic(TAG, fileToUpload, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String error, int errorCode) {
                            if (listener != null)
                                listener.onUploadPictureError(error, errorCode);
                        }
                    });
                } else if (listener != null)
                    listener.onUploadPictureError(error, errorCode);
            }
        });
    }

    /**
     * A method to retrieve firebase token.
     *
     * @param TAG
     * @param listener
     */
    public void executeFetchTokenTask(String TAG, IFCMView listener) {
        // Asks Firebase Messaging for the current registration token; the answer comes back on the
        // Task's completion listener, not through VolleyAPI.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed task reports its exception message, or a fixed fallback
                        // sentence when no exception is attached. It returns before getResult,
                        // which throws for an unsuccessful task.
                        if (!task.isSuccessful()) {
                            if (listener != null)
                                listener.onFCMError(task.getException() != null ? task.getException().getMessage() : "Something went wrong, please try again later.");
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.d(TAG, "Token received");
                        if (listener != null) {
                            // The token is saved under FIREBASE_DEVICE_TOKEN_KEY before the
                            // listener is told, and executeSignoutTask reads that key for its
                            // request body.
                            PrefStore.getInstance(BrimeTraApplication.getAppContext()).setStringData("FIREBASE_DEVICE_TOKEN_KEY", token);
                            listener.onTokenReceived(token);
                        }
                    }
                });
    }

    /**
     * A method to call API to get Ebay Auth Code.
     *
     * @param TAG
     * @param authCode
     * @param listener
     */
    public void executeGetEbayOAuthTokenRequest(String TAG, String authCode, IEbayGetOAuthTokenView listener) {
        // The eBay authorisation code travels as the code query parameter. This GET uses the
        // header-less getAsynTask, so no app or eBay token is sent.
        String url = "https://api.cardservice.example/ebay/ebay-get-oauth/?code=" + authCode;
        VolleyAPI.getInstance().getAsynTask(TAG, url, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response is not parsed; the view is only told that the exchange succeeded.
                if (listener != null)
                    listener.onEbayGetOAuthTokenSuccess();
            }

            @Override
            public void onError(int errorCode, String error) {
                if (listener != null)
                    listener.onEbayGetOAuthTokenError(error, errorCode);
            }
        });
    }

    /**
     * A method to call API to fetch user details if already logged into ebay.
     *
     * @param TAG
     * @param listener
     */
    public void executeGetEbayGetUserDetails(String TAG, IEbayGetUserDetailsView listener) {
        Map<String, String> requestHeaders = new HashMap<>();
        // eBay's identity API is called directly, with the stored EBAY_ACCESS_TOKEN sent as a
        // Bearer token instead of the app's x-auth-token.
        requestHeaders.put("Authorization", "Bearer " + PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("EBAY_ACCESS_TOKEN"));
        VolleyAPI.getInstance().getAsyncTask(TAG, "https://apiz.ebay.com/commerce/identity/v1/user/", requestHeaders, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (listener != null) {
                    Gson gson = new GsonBuilder().create();
                    // Gson maps only the fields EbayGetUserDetailsResponseInfo declares; any other
                    // JSON keys in eBay's reply are dropped.
                    EbayGetUserDetailsResponseInfo ebayUserDetailsInfo = gson.fromJson(response.toString(), EbayGetUserDetailsResponseInfo.class);
                    listener.onGetEbayUserDetailsSuccess(ebayUserDetailsInfo);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                // Every error goes straight to the view; unlike executeShareViaEbayTask, there is
                // no eBay token refresh on 401.
                if (listener != null)
                    listener.onGetEbayUserDetailsError(error, errorCode);
            }
        });
    }

    /**
     * A method to call API to sign user in with sign-in with ebay
     *
     * @param TAG
     * @param ebaySignInRequestInfo
     * @param listener
     */
    public void executeEbaySignInTask(String TAG, EbaySignInRequestInfo ebaySignInRequestInfo, IAutheticationView listener) {
        Map<String, String> requestHeaders = new HashMap<>();
        // The eBay token is sent to the app's backend in a custom ebay-access-token header, next
        // to the JSON body.
        requestHeaders.put("ebay-access-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("EBAY_ACCESS_TOKEN"));
        try {
            Gson gson = new GsonBuilder().create();
            JSONObject jsonObject = new JSONObject(gson.toJson(ebaySignInRequestInfo));
            // The header-taking postAsynTask is used, but, like the other sign-ins, a 101 is
            // treated as an ordinary error.
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.cardservice.example/authenticate/sign-in-with-ebay", requestHeaders, jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        Gson gson = new GsonBuilder().create();
                        GettUserDetailsResponseInfo userDetailsInfo = gson.fromJson(response.toString(), GettUserDetailsResponseInfo.class);
                        // Store sign-up type for the user
                        if (userDetailsInfo != null && userDetailsInfo.data != null && userDetailsInfo.data.user != null &&
                                !TextUtils.isEmpty(userDetailsInfo.data.user.signupType)) {
                            // Stores the sign-up type and user exactly as the other sign-ins do,
                            // so later reads of USER_ID_KEY see the eBay-linked user.
                            PrefStore appPrefStore = PrefStore.getInstance(BrimeTraApplication.getAppContext());
                            appPrefStore.setStringData("SIGN_UP_TYPE_KEY", userDetailsInfo.data.user.signupType);
                            appPrefStore.setStringData("USER_ID_KEY", gson.toJson(userDetailsInfo.data.user));
                        }
                        listener.onAuthenticationSuccess(userDetailsInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (listener != null)
                        listener.onAutheticationError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A method to call api to logout user from the app
     *
     * @param TAG
     * @param listener
     */
    public void executeSignoutTask(String TAG, ISignOutView listener) {
        // PrefStore is fetched once and used for both the device token and the auth token.
        PrefStore appPrefStore = PrefStore.getInstance(BrimeTraApplication.getAppContext());
        // Prepare sign-out request
        SignOutRequestInfo signOutRequest = new SignOutRequestInfo();
        // The device token is whatever executeFetchTokenTask last stored under
        // FIREBASE_DEVICE_TOKEN_KEY.
        signOutRequest.deviceToken = appPrefStore.getStringData("FIREBASE_DEVICE_TOKEN_KEY");
        // Prepare request headers
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("x-auth-token", appPrefStore.getStringData("AUTH_TOKEN_KEY"));

        // Check if user has already logged into Facebook.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired Facebook token counts as not logged in, so logOut is called only for a live
        // session.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        // The Facebook logout happens before the sign-out request is sent, and it stays in effect
        // whatever the server replies.
        if (isLoggedIn)
            LoginManager.getInstance().logOut();

        try {
            Gson gson = new GsonBuilder().create();
            JSONObject jsonObject = new JSONObject(gson.toJson(signOutRequest));
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.cardservice.example/authenticate/sign-out", requestHeaders, jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        listener.signOutSucess();
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (errorCode == 101) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                // A retry reruns the whole method, so the Facebook check, the
                                // device token and the headers are all read again from current
                                // state.
                                executeSignoutTask(TAG, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String error, int errorCode) {
                                if (listener != null)
                                    listener.signoutError(error, errorCode);
                            }
                        });
                    } else if (listener != null)
                        listener.signoutError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A method to call api to change the user's password
     *
     * @param TAG
     * @param listener
     */
    public void executeChangePasswordTask(String TAG, ChangePasswordRequestInfo changePasswordRequestInfo, IChangePasswordView listener) {
        // Prepare request headers
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        try {
            Gson gson = new GsonBuilder().create();
            JSONObject jsonObject = new JSONObject(gson.toJson(changePasswordRequestInfo));
            // Posts the change request with the stored auth token; the response body is ignored
            // and only success or error reaches the view.
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.cardservice.example/user/change-password", requestHeaders, jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        listener.onChangePasswordSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (errorCode == 101) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                // The retry resends the same ChangePasswordRequestInfo, serialised
                                // again into a new JSONObject.
                                executeChangePasswordTask(TAG, changePasswordRequestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String error, int errorCode) {
                                if (listener != null)
                                    listener.onChangePasswordError(error, errorCode);
                            }
                        });
                    } else if (listener != null)
                        listener.onChangePasswordError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is being called to share card via Ebay
     */
    public void executeShareViaEbayTask(String TAG, ShareViaEbayRequestInfo shareViaEbayRequestInfo, IShareViaEbayView listener) {
        Map<String, String> requestHeaders = new HashMap<>();
        // Two headers are sent: the stored eBay access token as Bearer, and a fixed EBAY_US
        // marketplace id, so every draft is created for that marketplace.
        requestHeaders.put("Authorization", "Bearer " + PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("EBAY_ACCESS_TOKEN"));
        requestHeaders.put("X-EBAY-C-MARKETPLACE-ID", "EBAY_US");
        try {
            Gson gson = new GsonBuilder().create();
            JSONObject jsonObject = new JSONObject(gson.toJson(shareViaEbayRequestInfo));

            // Posts straight to eBay's sandbox listing API for item drafts rather than to the
            // app's backend.
            VolleyAPI.getInstance().postAsynTask(TAG, "https://api.sandbox.ebay.com/sell/listing/v1_beta/item_draft/", requestHeaders, jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        // The eBay reply is mapped onto ShareViaEbayResponseInfo and passed to the
                        // view unchecked, so its fields may be null.
                        ShareViaEbayResponseInfo responseInfo = new GsonBuilder().create().fromJson(response.toString(), ShareViaEbayResponseInfo.class);
                        listener.onShareViaEbaySuccess(responseInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    // Here code 401, not 101, triggers recovery, and the recovery is
                    // executeRefreshAccessEbayToken rather than executeRenewAuthToken.
                    if (errorCode == 401) {
                        executeRefreshAccessEbayToken(TAG, new IGetRefreshEbayAccessTokenView() {
                            @Override
                            public void onGetRefreshAccessToken(GetEbayAccessTokenResponseInfo ebayAccessTokenResponseInfo) {
                                // The refreshed-token response object is not used directly; the
                                // retry rebuilds the Bearer header from EBAY_ACCESS_TOKEN in
                                // PrefStore.
                                executeShareViaEbayTask(TAG, shareViaEbayRequestInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(int errorCode, String error) {
                                // This view takes the code first and the message second, the
                                // reverse of the app-auth views above.
                                if (listener != null)
                                    listener.onShareViaEbayError(errorCode, error);
                            }
                        });
                    } else if (listener != null)
                        listener.onShareViaEbayError(errorCode, error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is being called to get app's notification settings
     */
    public void executeGetNotificationSettingsTask(String TAG, IGetNotificationSettingsView listener) {
        // Prepare request headers
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        // GET with the auth header. Success is parsed into GetNotificationSettingsResponseInfo,
        // the same type the toggle call returns.
        VolleyAPI.getInstance().getAsyncTask(TAG, "https://api.cardservice.example/user/notification-settings", requestHeaders, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (listener != null) {
                    GetNotificationSettingsResponseInfo responseInfo = new GsonBuilder().create().fromJson(response.toString(), GetNotificationSettingsResponseInfo.class);
                    listener.onGetNotificationSettingsSuccess(responseInfo);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                if (errorCode == 101) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            executeGetNotificationSettingsTask(TAG, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String error, int errorCode) {
                            // A renewal failure passes on the renewal's code and message,
                            // reordered to fit this view's (code, message) signature.
                            if (listener != null)
                                listener.onGetNotificationSettingsError(errorCode, error);
                        }
                    });
                } else if (listener != null)
                    listener.onGetNotificationSettingsError(errorCode, error);
            }
        });
    }

    /**
     * This method is being called to post/toggle app's notification settings
     */
    public void executePostNotificationSettingsTask(String TAG, IUpdateNotificationSettingsView listener) {
        // Prepare request headers
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        // The body is null, so the request names no setting and the server decides what changes.
        // The reply is parsed as the same settings type as the GET.
        VolleyAPI.getInstance().postAsynTask(TAG, "https://api.cardservice.example/user/toggle-notification-settings", requestHeaders, null, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (listener != null) {
                    GetNotificationSettingsResponseInfo responseInfo = new GsonBuilder().create().fromJson(response.toString(), GetNotificationSettingsResponseInfo.class);
                    listener.onUpdateNotificationSettingsSuccess(responseInfo);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                if (errorCode == 101) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            // The toggle is resent only after the first attempt failed with 101
                            // and renewal succeeded.
                            executePostNotificationSettingsTask(TAG, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String error, int errorCode) {
                            if (listener != null)
                                listener.onUpdateNotificationSettingsError(errorCode, error);
                        }
                    });
                } else if (listener != null)
                    listener.onUpdateNotificationSettingsError(errorCode, error);
            }
        });
    }

    /**
     * This method is being called to generate OTP for the user
     */
    public void executeGenerateOTPTask(String TAG, ForgotPasswordRequest forgotPasswordRequest, Callback listener) {
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(forgotPasswordRequest));
            // OTP generation is unauthenticated: it uses a header-less post with no renewal, and
            // the reply is parsed as BaseResponseInfo for the generic Callback.
            VolleyAPI.getInstance().postAsyncTask(TAG, "https://api.cardservice.example/user/generate-otp", jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        BaseResponseInfo responseInfo = new GsonBuilder().create().fromJson(response.toString(), BaseResponseInfo.class);
                        listener.onSuccess(responseInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (listener != null)
                        listener.onError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is being called to verfiy OTP for the user
     */
    public void executeVerifyOTPTask(String TAG, VerifyOtpRequest verifyOtpRequest, Callback listener) {
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(verifyOtpRequest));
            // Verification follows the same unauthenticated pattern. The caller receives only what
            // BaseResponseInfo declares, because Gson drops any other keys in the reply.
            VolleyAPI.getInstance().postAsyncTask(TAG, "https://api.cardservice.example/user/verify-otp", jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        BaseResponseInfo responseInfo = new GsonBuilder().create().fromJson(response.toString(), BaseResponseInfo.class);
                        listener.onSuccess(responseInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (listener != null)
                        listener.onError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is being called to reset account password for the user
     */
    public void executeResetPasswordTask(String TAG, ResetPasswordRequestInfo resetPasswordRequestInfo, Callback listener) {
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(resetPasswordRequestInfo));
            // Like the OTP calls, the new-password request goes out without an auth header and
            // reports any failure straight to the Callback.
            VolleyAPI.getInstance().postAsyncTask(TAG, "https://api.cardservice.example/user/new-password", jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        BaseResponseInfo responseInfo = new GsonBuilder().create().fromJson(response.toString(), BaseResponseInfo.class);
                        listener.onSuccess(responseInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (listener != null)
                        listener.onError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is being called to delete a user's account
     */
    public void executeUserDeleteAccountTask(String TAG, Callback listener) {
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        // Sends an HTTP DELETE with the auth header and no body; the reply is parsed as
        // BaseResponseInfo.
        VolleyAPI.getInstance().deleteAsyncTask(TAG, "https://api.cardservice.example/user/delete-account", requestHeaders, new OnResultListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (listener != null) {
                    BaseResponseInfo responseInfo = new GsonBuilder().create().fromJson(response.toString(), BaseResponseInfo.class);
                    listener.onSuccess(responseInfo);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                if (errorCode == 101) {
                    executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                        @Override
                        public void onGetRefreshTokenSuccess() {
                            // After renewal the DELETE is issued again, with the header rebuilt
                            // from the current AUTH_TOKEN_KEY.
                            executeUserDeleteAccountTask(TAG, listener);
                        }

                        @Override
                        public void onGetRefreshTokenError(String error, int errorCode) {
                            if (listener != null)
                                listener.onError(error, errorCode);
                        }
                    });
                } else if (listener != null)
                    listener.onError(error, errorCode);
            }
        });
    }

    /**
     * This method is being called to update User's basic information
     */
    public void executeUpdateUserInfo(String TAG, UpdateUserRequestInfo userInfo, Callback listener) {
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));

        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(userInfo));
            // Sent as a PATCH. Because Gson omits null fields by default, unset fields of
            // UpdateUserRequestInfo are absent from the body.
            VolleyAPI.getInstance().patchAsyncTask(TAG, "https://api.cardservice.example/user/update-info", requestHeaders, jsonObject, new OnResultListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        // The reply is parsed as GettUserDetailsResponseInfo but handed over as
                        // BaseResponseInfo, so a caller that needs the user data must cast it
                        // back. The stored USER_ID_KEY record is not touched here, unlike in
                        // executeUpdateUserNameTask.
                        BaseResponseInfo responseInfo = new GsonBuilder().create().fromJson(response.toString(), GettUserDetailsResponseInfo.class);
                        listener.onSuccess(responseInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (errorCode == 101) {
                        executeRenewAuthToken(TAG, new IGetRefreshTokenView() {
                            @Override
                            public void onGetRefreshTokenSuccess() {
                                // The retry resends the same UpdateUserRequestInfo through a fresh
                                // PATCH, with headers and body rebuilt.
                                executeUpdateUserInfo(TAG, userInfo, listener);
                            }

                            @Override
                            public void onGetRefreshTokenError(String error, int errorCode) {
                                if (listener != null)
                                    listener.onError(error, errorCode);
                            }
                        });
                    } else if (listener != null)
                        listener.onError(error, errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
