/*
 * Fetches Twitter's users/show.json for one user id with an OAuth-signed GET and hands the raw
 * JSON text to the callback.
 */
package cn.jiguang.share.twitter.core.api;

import cn.jiguang.share.twitter.ResultCallback;
import cn.jiguang.share.twitter.TwitterAuthConfig;
import cn.jiguang.share.twitter.core.OAuthHelper;
import cn.jiguang.share.twitter.data.TwitterAuthToken;

import java.util.HashMap;

/** Twitter's user object of a user id, read with the user's token. */
public class UserInfoApi {

    /**
     * Runs on the calling thread and blocks on the network; any Throwable, HTTP errors included,
     * goes to onFailure, and only a 2xx body reaches onSuccess.
     */
    public static void getUserInfo(TwitterAuthToken token, TwitterAuthConfig config, String userId,
                                   ResultCallback<String> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        String response;
        try {
            response = new OAuthHelper().get(OAuthHelper.apiBase + "/1.1/users/show.json", token, config, params);
        } catch (Throwable t) {
            callback.onFailure(t);
            return;
        }
        callback.onSuccess(response);
    }
}
