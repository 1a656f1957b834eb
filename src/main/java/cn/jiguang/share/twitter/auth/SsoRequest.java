package cn.jiguang.share.twitter.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;

import cn.jiguang.share.twitter.TwitterAuthConfig;
import cn.jiguang.share.twitter.utils.TwitterClientUtils;

/**
 * Sign-in through the Twitter app: its sign-in screen is started for a result with the app's
 * consumer key (ck) and secret (cs), and answers through the page's onActivityResult.
 */
public class SsoRequest extends AuthFlow {
    static final String SSO_ACTIVITY = "com.twitter.android.SingleSignOnActivity";

    public SsoRequest(TwitterAuthConfig authConfig, int requestCode) {
        super(authConfig, requestCode);
    }

    @Override
    boolean authorize(Activity activity, AuthFlowCallback callback) {
        Intent intent = new Intent()
                .setComponent(new ComponentName(TwitterClientUtils.TWITTER_PACKAGE, SSO_ACTIVITY))
                .putExtra("ck", authConfig.getConsumerKey())
                .putExtra("cs", authConfig.getConsumerSecret());
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
