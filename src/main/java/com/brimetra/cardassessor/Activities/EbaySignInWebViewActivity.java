/*
 * Runs eBay OAuth sign-in inside a WebView and then signs the user into the app's backend. initUI
 * loads the authorize URL, and CustomWebViewClient watches each navigation for the success or
 * failure redirect, cutting the authorization code out of the URL. Each later step starts from the
 * previous one's success callback: getEbayOauthTokenTask, then, for users whose stored sign-up
 * type isn't "in_app", getEbayUserDetailsTask, fetchFCMTokenTask and ebaySignInTask.
 * mEbayUserDetails carries the eBay profile between the last two steps, and in-app users instead
 * return RESULT_OK to the caller once the token exchange succeeds.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brimetra.cardassessor.Model.RequestModel.EbaySignInRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.EbayGetUserDetailsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.IAutheticationView;
import com.brimetra.cardassessor.Presenter.Views.IEbayGetOAuthTokenView;
import com.brimetra.cardassessor.Presenter.Views.IEbayGetUserDetailsView;
import com.brimetra.cardassessor.Presenter.Views.IFCMView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.PrefStore;

public class EbaySignInWebViewActivity extends BaseActivity {
    
    private static final String TAG = EbaySignInWebViewActivity.class.getSimpleName();

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private Context mContext;

    /**
     * Parameter names used as split markers when pulling values out of the redirect URL.
     */
    private static final String RESULT_PARAM_CODE = "code";
    private static final String RESULT_PARAM_ERROR = "error";
    private static final String RESULT_PARAM_EXPIRES_IN = "expires_in";
    private static final int OAUTH_REQUEST_CODE = 101;

    /**
     * True when the stored sign-up type equals "in_app"; read after the token exchange to choose
     * between returning to the caller and completing backend sign-in.
     */
    private boolean mIsInAppUser;

    /**
     * Written by getEbayUserDetailsTask's success callback and read in fetchFCMTokenTask's
     * callback, so the token fetch must follow the details fetch.
     */
    private EbayGetUserDetailsResponseInfo mEbayUserDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebay_sign_in_web_view);

        initUI();
    }

    private void initUI() {
        String sign_up_type = PrefStore.getInstance(EbaySignInWebViewActivity.this)
                .getStringData("SIGN_UP_TYPE_KEY");
        mIsInAppUser = sign_up_type.equals("in_app");
        mContext = this;
        mWebView = findViewById(R.id.ebay_signin_webview);
        mProgressBar = findViewById(R.id.progress_circular);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The custom client is what lets each redirect be inspected in shouldOverrideUrlLoading.
        mWebView.setWebViewClient(new CustomWebViewClient());
        // Shown until the first navigation callback hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        // Authorization-code request: response_type=code asks for a code rather than a token,
        // scopes are space-separated as %20, and prompt=login makes the user enter credentials
        // even if already signed in.
        final String ebayUrl = "https://auth.ebay.com/oauth2/authorize?" +
                "client_id=EBAY_CLIENT_ID_PLACEHOLDER&" +
                "response_type=code&" +
                "redirect_uri=EBAY_REDIRECT_URI_PLACEHOLDER&" +
                "scope=https://api.ebay.com/oauth/api_scope%20https://api.ebay.com/oauth/api_scope/sell.marketing.readonly%20" +
                "https://api.ebay.com/oauth/api_scope/sell.marketing%20https://api.ebay.com/oauth/api_scope/sell.inventory.readonly%20" +
                "https://api.ebay.com/oauth/api_scope/sell.inventory%20https://api.ebay.com/oauth/api_scope/sell.account.readonly%20" +
                "https://api.ebay.com/oauth/api_scope/sell.account%20https://api.ebay.com/oauth/api_scope/sell.fulfillment.readonly%20" +
                "https://api.ebay.com/oauth/api_scope/sell.fulfillment%20https://api.ebay.com/oauth/api_scope/sell.analytics.readonly%20" +
                "https://api.ebay.com/oauth/api_scope/sell.finances%20https://api.ebay.com/oauth/api_scope/sell.payment.dispute%20" +
                "https://api.ebay.com/oauth/api_scope/commerce.identity.readonly&" +
                "prompt=login";
        mWebView.loadUrl(ebayUrl);

    }

    private void ebaySignInTask(final EbayGetUserDetailsResponseInfo userInfo, String deviceToken){
        if(!CommonUtils.isInternetAvailable(this)){
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        EbaySignInRequestInfo ebaySignInRequestInfo = new EbaySignInRequestInfo();
        // INDIVIDUAL accounts build the name from first and last name, BUSINESS accounts use the
        // business name; any other type leaves name, email and accountType unset and the request
        // is still sent.
        if(userInfo.accountType.equals("INDIVIDUAL")) {
            // The account holder's first and last names make the full name.
            ebaySignInRequestInfo.fullName = userInfo.individualAccount.firstName + " " + userInfo.individualAccount.lastName;
            ebaySignInRequestInfo.email = userInfo.individualAccount.email;
            ebaySignInRequestInfo.accountType = "individualAccount";
        }
        else if(userInfo.accountType.equals("BUSINESS")){
            ebaySignInRequestInfo.fullName = userInfo.businessAccount.name;
            ebaySignInRequestInfo.email = userInfo.businessAccount.email;
            ebaySignInRequestInfo.accountType = "businessAccount";
        }
        ebaySignInRequestInfo.deviceToken = deviceToken;
        ebaySignInRequestInfo.osType = "android";

        UserController.getInstance().executeEbaySignInTask(TAG, ebaySignInRequestInfo, new IAutheticationView() {
            @Override
            public void onAuthenticationSuccess(GettUserDetailsResponseInfo loginResponseInfo) {
                mProgressBar.setVisibility(View.GONE);
                // Navigation happens only when the response carries a user: a first sign-in goes
                // to profile creation, otherwise to the home screen.
                if(loginResponseInfo != null && loginResponseInfo.data != null && loginResponseInfo.data.user != null) {
                    if (loginResponseInfo.data.user.firstSignin) {
                        CommonUtils.openCreateProfileActivity(EbaySignInWebViewActivity.this);
                    } else {
                        CommonUtils.openHomeActivity(EbaySignInWebViewActivity.this);
                    }
                }
            }

            @Override
            public void onAutheticationError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                if (checkRefreshTokenValidity(errorMessage, errorCode)) {
                    AppAlertDialog.showErrorDialog(EbaySignInWebViewActivity.this, errorMessage);
                }
            }
        });
    }

    /**
     * Gets the push device token and passes it, with the stored eBay profile, to ebaySignInTask.
     */
    public void fetchFCMTokenTask(){
        if(!CommonUtils.isInternetAvailable(this)){
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        UserController.getInstance().executeFetchTokenTask(TAG, new IFCMView() {
            @Override
            public void onTokenReceived(String deviceToken) {
                mProgressBar.setVisibility(View.GONE);
                ebaySignInTask(mEbayUserDetails, deviceToken);
            }

            @Override
            public void onFCMError(String errorMessage) {
                mProgressBar.setVisibility(View.GONE);
                // A token failure shows an alert and ends the chain; ebaySignInTask is not called.
                AppAlertDialog.showAlertDialog(EbaySignInWebViewActivity.this, errorMessage);
            }
        });
    }

    private void getEbayUserDetailsTask(){
        if(!CommonUtils.isInternetAvailable(this)){
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);

        UserController.getInstance().executeGetEbayGetUserDetails(TAG, new IEbayGetUserDetailsView() {
            @Override
            public void onGetEbayUserDetailsSuccess(EbayGetUserDetailsResponseInfo ebayGetUserDetailsResponseInfo) {
                mProgressBar.setVisibility(View.GONE);
                mEbayUserDetails = ebayGetUserDetailsResponseInfo;
                fetchFCMTokenTask();
            }

            @Override
            public void onGetEbayUserDetailsError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                if (checkRefreshTokenValidity(errorMessage, errorCode)) {
                    AppAlertDialog.showErrorDialog(EbaySignInWebViewActivity.this, errorMessage);
                }
            }
        });
    }

    /**
     * Exchanges the code cut from the redirect URL through UserController; the exchange result
     * itself is not handled here, only success or error.
     */
    private void getEbayOauthTokenTask(final String authorizationCode){
        if(!CommonUtils.isInternetAvailable(this)){
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);

        UserController.getInstance().executeGetEbayOAuthTokenRequest(TAG, authorizationCode, new IEbayGetOAuthTokenView() {
            @Override
            public void onEbayGetOAuthTokenSuccess() {
                mProgressBar.setVisibility(View.GONE);
                if (!mIsInAppUser) {
                    getEbayUserDetailsTask();
                }
                else {
                    // THIS IS AN IN-APP USER, SO RETURN TO CALLING ACTIVITY
                    setResult(RESULT_OK);
                    onBackPressed();
                }
            }

            @Override
            public void onEbayGetOAuthTokenError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                if (checkRefreshTokenValidity(errorMessage, errorCode)) {
                    AppAlertDialog.showErrorDialog(EbaySignInWebViewActivity.this, errorMessage);
                }
            }
        });
    }


    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The first navigation callback hides the spinner shown when the authorize page began
            // loading.
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.GONE);
            }

            // Log without the query string, which may carry the authorization code
            Log.e(TAG, "URL: " + url.split("\\?")[0]);

            super.shouldOverrideUrlLoading(view, url);

            // Worked example: "...isAuthSuccessful=true&code=ABC&expires_in=299" split on "code="
            // gives "ABC&expires_in=299" at index 1, and splitting that on "&expires_in" gives
            // "ABC" at index 0.
            if (url.contains("https://signin.ebay.com/ws/eBayISAPI.dll?ThirdPartyAuthSucessFailure&isAuthSuccessful=true")) {
                // Get the authorization code string after "code=" and before "&expires_in"
                String code = url.split(RESULT_PARAM_CODE + "=")[1].split("&" + RESULT_PARAM_EXPIRES_IN)[0];
                getEbayOauthTokenTask(code);
            } else if (url.contains("https://signin.ebay.com/ws/eBayISAPI.dll?ThirdPartyAuthSucessFailure&isAuthSuccessful=false")) {
                // A user does not authorize the application
                String error = url.split(RESULT_PARAM_ERROR + "=")[1];
                if (!TextUtils.isEmpty(error) && error.equals("access_denied")) {
                    onBackPressed();
                }
            }
            return false; // let the WebView load the URL itself
        }

    }
}
