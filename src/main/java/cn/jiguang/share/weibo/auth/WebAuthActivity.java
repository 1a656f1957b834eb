/*
 * Hosts the browser-based authorization. It builds an AuthView, configures its WebView, puts the
 * shared title bar on top and loads the helper's authorization URL. setWebViewClient and
 * setAuthorizeHelper must be called before onCreate: the helper is dereferenced without a null
 * check, while a null client is simply passed to the WebView. onDestroy detaches and destroys the
 * WebView before the parent's teardown runs.
 */
package cn.jiguang.share.weibo.auth;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.jiguang.share.android.auth.AuthView;
import cn.jiguang.share.android.ui.JGWebViewClient;

public class WebAuthActivity extends AuthBaseActivity {
    private WebView webView;
    private JGWebViewClient webViewClient;

    /**
     * The client receives the hosting activity during onCreate, not here.
     */
    public void setWebViewClient(JGWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AuthView authView = new AuthView(activity);
        webView = authView.getWebView();
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // JavaScript, DOM storage and database support are turned on for the authorization page,
        // and password saving is turned off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSavePassword(false);
        // getDir creates the private directory if it is missing and returns it; entries stored by
        // the WebView go there.
        settings.setDatabasePath(activity.getDir(strings, Activity.MODE_PRIVATE).getPath());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        if (webViewClient != null) {
            webViewClient.setActivity(activity);
        }
        webView.setWebViewClient(webViewClient);
        // Index 0 puts the title bar ahead of the WebView in the AuthView.
        authView.addView(createView(), 0);
        activity.setContentView(authView);
        // Throws NullPointerException if no AuthorizeHelper was set.
        webView.loadUrl(authorizeHelper.getAuthorizeUrl());
    }

    @Override
    public void onDestroy() {
        // A null webView or a missing parent throws, and the exception is swallowed so cleanup can
        // continue.
        try {
            ((ViewGroup) webView.getParent()).removeView(webView);
        } catch (Exception ex) {

        }
        // Child views are removed before destroy, and the field is cleared so the destroyed
        // WebView is not used again.
        if (webView != null) {
            try {
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception ex) {

            }
            webView = null;
        }
        // The parent's teardown runs last, after the WebView is gone.
        super.onDestroy();
    }

    /**
     * Used as the name of the private directory for WebView database storage.
     */
    private static final String strings = decode("");

    // Strings are stored XOR-encoded and decoded once when the class loads.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
