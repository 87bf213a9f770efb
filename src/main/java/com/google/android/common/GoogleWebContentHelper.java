package com.google.android.common;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a Google web page (terms, privacy policy) in a WebView. When the page fails to load it
 * shows the unsuccessful message instead, with the page's pretty URL to visit elsewhere.
 */
public class GoogleWebContentHelper {
    private final LinearLayout mLayout;
    private final WebView mWebView;
    private final TextView mMessageView;
    private String mSecureUrl;
    private String mPrettyUrl;
    private String mUnsuccessfulMessage;

    public GoogleWebContentHelper(Context context) {
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mMessageView = new TextView(context);
        mMessageView.setVisibility(View.GONE);
        mLayout.addView(mMessageView);
        // The callers look for the WebView among the layout's direct children.
        mWebView = new WebView(context);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                mWebView.setVisibility(View.GONE);
                mMessageView.setText(mUnsuccessfulMessage + "\n"
                        + (mPrettyUrl != null ? mPrettyUrl : mSecureUrl));
                mMessageView.setVisibility(View.VISIBLE);
            }
        });
        mLayout.addView(mWebView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The page to load, and the short address shown when it fails; prettyUrl may be null. */
    public GoogleWebContentHelper setUrls(String secureUrl, String prettyUrl) {
        mSecureUrl = secureUrl;
        mPrettyUrl = prettyUrl;
        return this;
    }

    public GoogleWebContentHelper setUnsuccessfulMessage(String message) {
        mUnsuccessfulMessage = message;
        return this;
    }

    public GoogleWebContentHelper loadUrl() {
        mWebView.loadUrl(mSecureUrl);
        return this;
    }

    public ViewGroup getLayout() {
        return mLayout;
    }

    /** Back goes back in the page's history while there is one. */
    public boolean handleKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
