/*
 * Shows the marketplace web page in a WebView and passes the app's stored tokens to that page
 * through localStorage. onViewCreated configures the WebView, and onResume loads either a pending
 * add-card URL taken from HomeActivity or the fixed marketplace URL. When the first page starts
 * loading, CustomWebViewClient calls writeData, which runs a script that stores the refresh and
 * auth tokens from PrefStore and then navigates back to the remembered URL. Once that script has
 * run, the empty view is hidden when a page finishes.
 */
package com.brimetra.cardassessor.Fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.PrefStore;

public class MarketplaceFragment extends Fragment {
    private static final String TAG = MarketplaceFragment.class.getSimpleName();
    /**
     * localStorage keys under which the web page gets the refresh and auth tokens.
     */
    private static final String DUE_DILLY_REFRESH_TOKEN_KEY = "dilly_refreshToken";
    private static final String DUE_DILLY_AUTH_TOKEN_KEY = "dilly_xAuthToken";
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private View mEmptyView;

    //Instance Variables
    private boolean isLocalStorageParamsSet;
    /**
     * URL last loaded in onResume; writeData navigates back to it after storing the tokens.
     */
    private String mWebURL;
    /**
     * True once the token script has been sent; while it stays true, writeData does nothing, and
     * this class only ever sets it to true.
     */
    public boolean isLocalStorageParamsSet() {
        return isLocalStorageParamsSet;
    }

    public void setLocalStorageParamsSet(boolean localStorageParamsSet) {
        isLocalStorageParamsSet = localStorageParamsSet;
    }

    public String getWebURL() {
        return mWebURL;
    }

    public void setWebURL(String webURL) {
        mWebURL = webURL;
    }

    public MarketplaceFragment() {
        //Required empty constructor
    }

    public static MarketplaceFragment newInstance() {
        return new MarketplaceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marketplace, container, false);
        initUI(view);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initUI(View view) {
        mWebView = view.findViewById(R.id.marketplace_webview);
        mProgressBar = view.findViewById(R.id.progress_circular);
        mEmptyView = view.findViewById(R.id.marketplace_empty_view);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Load Web View for the first time: a new view's WebView shows no page yet, so the URL kept
        //from an earlier view must not stop onResume from loading it
        setWebURL(null);
        loadWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView() {
        // Only prepares the WebView; onResume loads the first URL. The progress bar stays up until
        // a page finishes.
        mProgressBar.setVisibility(View.VISIBLE);
        WebSettings webSettings = mWebView.getSettings();
        // DOM storage is needed for the localStorage calls in writeData, and JavaScript for the
        // javascript: URL that makes them.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new CustomWebViewClient());
    }

    @Override
    public void onResume() {
        super.onResume();
        //Load the URL
        if (getActivity() instanceof HomeActivity) {
            String addCardToMarketplaceURL = ((HomeActivity) getActivity()).getAddCardToMarketplaceURL();
            // A pending add-card URL is used once: it is cleared in HomeActivity, so the next
            // resume falls back to the marketplace page.
            if (!TextUtils.isEmpty(addCardToMarketplaceURL)) {
                ((HomeActivity) getActivity()).setAddCardToMarketplaceURL(null);
                mWebView.loadUrl(addCardToMarketplaceURL);
                setWebURL(addCardToMarketplaceURL);
            } else if (TextUtils.isEmpty(getWebURL()) || !getWebURL().equals("https://marketplace.example/")) {
                mWebView.loadUrl("https://marketplace.example/");
                setWebURL("https://marketplace.example/");
            }
        }
    }

    private void writeData() {
        if (isLocalStorageParamsSet()) {
            return;
        }
        String webURL = getWebURL();
        // The flag is set before the script loads, so the onPageStarted caused by the script's own
        // navigation does not run writeData again.
        setLocalStorageParamsSet(true);

        StringBuilder paramBuilder = new StringBuilder();
        paramBuilder.append("javascript:(function() {");
        paramBuilder.append("localStorage.setItem('");
        paramBuilder.append(DUE_DILLY_REFRESH_TOKEN_KEY);
        paramBuilder.append("','");
        // Token values are placed between single quotes in the script exactly as stored.
        paramBuilder.append(PrefStore.getInstance(getContext()).getStringData("REFRESH_TOKEN_KEY"));
        paramBuilder.append("');");
        paramBuilder.append("localStorage.setItem('");
        paramBuilder.append(DUE_DILLY_AUTH_TOKEN_KEY);
        paramBuilder.append("','");
        paramBuilder.append(PrefStore.getInstance(getContext()).getStringData("AUTH_TOKEN_KEY"));
        paramBuilder.append("');");
        // The script ends by setting window.location.href to the remembered URL, so the page loads
        // again with the tokens already in localStorage.
        paramBuilder.append("window.location.href='");
        paramBuilder.append(webURL);
        paramBuilder.append("'");
        paramBuilder.append("})()");
        Log.d(TAG, "writeData() URL: " + webURL);
        mWebView.loadUrl(paramBuilder.toString());
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted() URL: " + url);
            super.onPageStarted(view, url, favicon);
            // Every page start calls writeData, but it acts only while the flag is false.
            writeData();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished() URL: " + url);
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
            // The empty view is hidden only after the token script has been sent.
            if (isLocalStorageParamsSet()) {
                mEmptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Default handling, so the WebView loads followed links itself.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }

}
