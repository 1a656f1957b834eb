/*
 * Runs the Twitter login inside a plugin activity. On creation it checks that the helper's
 * platform is a Twitter instance, then tries single sign-on through the installed client and falls
 * back to the web OAuth flow. Both flows use request code 1001 and go through one shared
 * AuthClient. Results arrive either through onActivityResult or through the flow callback
 * onComplete, and both are handed to the AuthorizeHelper, which also finishes the activity. A back
 * press during web OAuth reports a cancel once and sets a flag so later results are dropped.
 */
package cn.jiguang.share.twitter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.auth.AuthorizeHelper;
import cn.jiguang.share.android.ui.PluginActivity;
import cn.jiguang.share.android.utils.Logger;
import cn.jiguang.share.twitter.auth.AuthClient;
import cn.jiguang.share.twitter.auth.AuthFlow.AuthFlowCallback;
import cn.jiguang.share.twitter.auth.OAuthRequest;
import cn.jiguang.share.twitter.auth.SsoRequest;
import cn.jiguang.share.twitter.utils.TwitterClientUtils;
import cn.jiguang.share.twitter.core.OAuthHelper;

/**
 * trySso获取确认登陆
 */
public class TwitterAuthActivity extends PluginActivity implements AuthFlowCallback {
    private boolean canceled = false;
    /**
     * Holder-class idiom: the AuthClient is created when the holder is first touched and is then
     * shared by every instance of this activity.
     */
    final AuthClient authClient = AuthClientHolder.INSTANCE;
    private AuthorizeHelper authorizeHelper;
    private TwitterAuthConfig authConfig;
    private OAuthRequest oauthRequest;
    private SsoRequest ssoRequest;

    private static class AuthClientHolder {
        private static final AuthClient INSTANCE = new AuthClient();
    }

    /**
     * Built directly by TwitterAuthHelper.authInternal with the config and helper, then displayed
     * through show().
     */
    public TwitterAuthActivity(TwitterAuthConfig authConfig, AuthorizeHelper helper) {

        this.authorizeHelper = helper;
        this.authConfig = authConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (authorizeHelper.getPlatform() instanceof Twitter) {
            doAuth();
        } else {
            Logger.ee("TwitterAuthActivity", "auth fail: platform not twitter.");
            if (activity != null) {
                activity.finish();
            }
        }
    }

    private void doAuth() {
        // Short-circuit order: OAuth is tried only if SSO did not start; when neither starts,
        // AUTH_FAIL is reported and the activity closes.
        if (!trySso(activity, this) && !tryOAuth(activity, this)) {
            Logger.ee("TwitterAuthActivity","auth fail:");
            if(authorizeHelper.getPlatform()!=null){
                authorizeHelper.getPlatform().notifyError(
                        Platform.ACTION_AUTHORIZING,ErrorCodeEnum.AUTH_FAIL.getCode(), new TwitterAuthException(
                                "Authorize failed."));
            }
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public void onBackPress() {
        // Only the web OAuth flow gets this handling. onComplete runs before canceled is set,
        // because setting the flag first would make onComplete ignore this very cancel.
        if (oauthRequest != null){
            final Intent intent = new Intent();
            // The helper reads auth_error and passes this exception to handleAuthError.
            intent.putExtra("auth_error", new TwitterAuthException(
                    "Authorization failed, request was canceled."));
            onComplete(1001, Activity.RESULT_CANCELED, intent);
            canceled = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (oauthRequest != null){
            oauthRequest.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onComplete(requestCode, resultCode, data);
    }

    @Override
    public void onComplete(int requestCode, int resultCode, Intent data) {
        // Locking on the class makes a cancel and a late flow result run one after the other, so
        // the canceled check sees the other's outcome.
        synchronized (TwitterAuthActivity.class) {
            if (canceled) {
                Logger.d("TwitterAuthActivity", "request was canceled, ingore...");
                return;
            }
            Logger.d("TwitterAuthActivity", "onComplete requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + data);
            // The helper only acts on request code 1001, but it finishes the activity for every
            // result.
            authorizeHelper.onActivityResult(activity, requestCode, resultCode, data);
            try {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    for (String key : extras.keySet()) {
                        // Values hold the auth token and secret, so only keys are logged
                        Logger.d("TwitterAuthActivity", "Bundle Content：Key=" + key);
                    }
                }
            } catch (Throwable t) {
                // A failure while listing the extras only logs, because the result was already
                // delivered above.
                Logger.e("TwitterAuthActivity", "onActivityResult :" + t);
            }
        }
    }

    private boolean trySso(Activity activity, AuthFlowCallback callback) {
        if (TwitterClientUtils.isClientInstalled(activity)) {
            Logger.dd("TwitterAuthActivity","Using SSO");
            // 1001 is the request code the helper's onActivityResult checks for.
            ssoRequest = new SsoRequest(authConfig, 1001);
            // Returns whether the SSO flow started; false makes doAuth fall back to OAuth.
            return authClient.authorize(activity,ssoRequest,callback);
        }
        return false;
    }

    private boolean tryOAuth(Activity activity, AuthFlowCallback callback) {
        Logger.dd("TwitterAuthActivity","Using OAuth");
        // Each attempt gets a new OAuthHelper, and the request is kept so a back press or destroy
        // can act on it.
        oauthRequest = new OAuthRequest(authConfig, 1001,new OAuthHelper());
        return authClient.authorize(activity,oauthRequest,callback);
    }
}
