package cn.jiguang.share.android.ui;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jiguang.share.android.auth.AuthorizeHelper;

/** Hands each URL the login page goes to to its AuthorizeHelper, which looks for the platform's redirect. */
public class JGWebViewClient extends WebViewClient {
    private final AuthorizeHelper authorizeHelper;
    private Activity activity;

    public JGWebViewClient(AuthorizeHelper authorizeHelper) {
        this.authorizeHelper = authorizeHelper;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        authorizeHelper.checkUrl(activity, url);
        return false;
    }
}
