/*
 * Runs OAuth sign-in across threads. authorize puts a WebView in the activity and fetches the
 * temporary token on a worker, and the page is then loaded on the main thread. The WebViewClient
 * catches the redirect to CALLBACK_URL and passes its verifier to requestAccessToken on another
 * worker. Every outcome goes through deliver. The temporary token waits in a field between the two
 * requests, and cancel sets a flag that the page load and deliver check on the main thread.
 */
package cn.jiguang.share.twitter.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jiguang.share.android.utils.AndroidUtils;
import cn.jiguang.share.twitter.TwitterAuthConfig;
import cn.jiguang.share.twitter.TwitterAuthException;
import cn.jiguang.share.twitter.core.OAuthHelper;
import cn.jiguang.share.twitter.data.TwitterAuthToken;

/**
 * Sign-in on Twitter's web page (OAuth 1.0a): a temporary token, the authorize page in a WebView,
 * the callback URL with the verifier, then the access token. Results reach the callback on the
 * main thread, as an SSO result does, and none after cancel().
 */
public class OAuthRequest extends AuthFlow {
    private final OAuthHelper oAuthHelper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The flag is checked when each posted runnable runs, not when it is posted, so a result
     * already queued before cancel is still dropped.
     */
    private volatile boolean canceled;
    private WebView webView;
    private TwitterAuthToken tempToken;

    public OAuthRequest(TwitterAuthConfig authConfig, int requestCode, OAuthHelper oAuthHelper) {
        super(authConfig, requestCode);
        this.oAuthHelper = oAuthHelper;
    }

    @Override
    boolean authorize(Activity activity, final AuthFlowCallback callback) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL returns false so the WebView loads it itself; returning true for
                // the callback keeps the WebView from loading it.
                if (url == null || !url.startsWith(OAuthHelper.CALLBACK_URL)) {
                    return false;
                }
                Bundle values = AndroidUtils.urlToBundle(url);
                String verifier = values == null ? null : values.getString("oauth_verifier");
                // A callback URL that cannot be parsed or lacks oauth_verifier fails the flow
                // instead of requesting the access token.
                if (TextUtils.isEmpty(verifier)) {
                    fail(callback, "Authorization failed, no verifier: " + url);
                } else {
                    requestAccessToken(callback, verifier);
                }
                return true;
            }
        });
        // Replaces the activity's layout with the sign-in page for the rest of the flow.
        activity.setContentView(webView);
        new Thread() {
            @Override
            public void run() {
                try {
                    Bundle temp = oAuthHelper.requestTempToken(authConfig);
                    // The token is kept in the field because the access-token request, started
                    // later from the WebViewClient, signs with it.
                    tempToken = new TwitterAuthToken(temp.getString("oauth_token"), temp.getString("oauth_token_secret"));
                    final String url = oAuthHelper.getAuthorizeUrl(tempToken.token);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!canceled) {
                                webView.loadUrl(url);
                            }
                        }
                    });
                } catch (Throwable t) {
                    fail(callback, "Authorization failed, request token: " + t);
                }
            }
        }.start();
        // Always true: a failed token request is reported later through the callback, not by this
        // return value.
        return true;
    }

    private void requestAccessToken(final AuthFlowCallback callback, final String verifier) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Bundle access = oAuthHelper.requestAccessToken(authConfig, tempToken, verifier);
                    Intent data = new Intent()
                            .putExtra("tk", access.getString("oauth_token"))
                            .putExtra("ts", access.getString("oauth_token_secret"))
                            .putExtra("screen_name", access.getString("screen_name"))
                            .putExtra("user_id", Long.parseLong(access.getString("user_id")));
                    deliver(callback, Activity.RESULT_OK, data);
                } catch (Throwable t) {
                    fail(callback, "Authorization failed, access token: " + t);
                }
            }
        }.start();
    }

    private void fail(AuthFlowCallback callback, String message) {
        // A failure is delivered as RESULT_CANCELED with the exception under auth_error, the
        // result shape AuthFlow describes.
        deliver(callback, Activity.RESULT_CANCELED,
                new Intent().putExtra("auth_error", new TwitterAuthException(message)));
    }

    private void deliver(final AuthFlowCallback callback, final int resultCode, final Intent data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!canceled) {
                    callback.onComplete(requestCode, resultCode, data);
                }
            }
        });
    }

    /** Drops the results of pending calls and stops the page. */
    public void cancel() {
        canceled = true;
        if (webView != null) {
            // webView is null if authorize was never called. stopLoading only halts the page;
            // results are dropped by the flag.
            webView.stopLoading();
        }
    }
}
