package cn.jiguang.share.twitter.auth;

import android.app.Activity;
import android.content.Intent;

import cn.jiguang.share.twitter.TwitterAuthConfig;

/**
 * A way to get the user's token. Its result is an Intent: RESULT_OK with tk, ts, screen_name and
 * user_id (long), or an auth_error (a Throwable).
 */
public abstract class AuthFlow {
    protected final TwitterAuthConfig authConfig;
    protected final int requestCode;

    AuthFlow(TwitterAuthConfig authConfig, int requestCode) {
        this.authConfig = authConfig;
        this.requestCode = requestCode;
    }

    /** Starts the flow in the activity; false when it cannot start. */
    abstract boolean authorize(Activity activity, AuthFlowCallback callback);

    public interface AuthFlowCallback {
        void onComplete(int requestCode, int resultCode, Intent data);
    }
}
