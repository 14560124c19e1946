/*
 * Shows one fixed web page in a WebView with JavaScript enabled, with a progress spinner and an
 * empty placeholder showing until a page finishes loading. The views are bound in onCreateView and
 * loading starts in onViewCreated, so the WebView exists before loadWebView uses it.
 */
package com.brimetra.cardassessor.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.brimetra.cardassessor.R;

public class NFTFragment extends Fragment {
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private View mEmptyView;

    public static NFTFragment newInstance() {
        return new NFTFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nft, container, false);

        initUI(view);

        return view;
    }

    private void initUI(View view) {
        mWebView = view.findViewById(R.id.chats_webview);
        mProgressBar = view.findViewById(R.id.progress_circular);
        mEmptyView = view.findViewById(R.id.chats_empty_view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadWebView();
    }

    private void loadWebView() {
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.loadUrl("https://cardapp.example/gameover/");
    }

    /**
     * Every finished page, later navigations included, hides both the spinner and the empty view;
     * only loadWebView shows the spinner.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

}
