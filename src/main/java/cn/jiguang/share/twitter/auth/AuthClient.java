package cn.jiguang.share.twitter.auth;

import android.app.Activity;

/** Starts auth flows. It keeps no state, so a flow that never ends does not hold up the next one. */
public class AuthClient {

    public boolean authorize(Activity activity, AuthFlow flow, AuthFlow.AuthFlowCallback callback) {
        return flow.authorize(activity, callback);
    }
}
