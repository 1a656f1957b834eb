/*
 * On its own thread, run sends a GET to WeChat's oauth2 access_token endpoint with the app id,
 * secret and code held by WeChatHelper, and onResponse parses the JSON reply. A token reply is
 * saved through the helper and then either reported as complete or, for a user-info action, passed
 * on to UserInfoTask. Every failure is reported to the helper's platform under the helper's
 * current action.
 */
package cn.jiguang.share.wechat;

import android.text.TextUtils;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.helper.HttpManager;
import cn.jiguang.share.android.model.AccessTokenInfo;
import cn.jiguang.share.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges the code of an authorization for the access token and stores it (WeChatHelper.requestToken
 * starts it); for a user-info request it goes on to the user's info.
 */
class TokenTask extends Thread {
    private final WeChatHelper helper;
    private final String code;

    TokenTask(WeChatHelper helper, String code) {
        this.helper = helper;
        this.code = code;
    }

    @Override
    public void run() {
        onResponse(HttpManager.httpGetWithUrl("https://api.weixin.qq.com/sns/oauth2/access_token?"
                + "&appid=" + helper.appId + "&secret=" + helper.appSecret
                + "&code=" + code + "&grant_type=authorization_code"));
    }

    void onResponse(String src) {
        AbsPlatform platform = helper.getPlatform();
        int action = helper.getAction();
        // An empty or null reply is reported as GET_USRINFO_FAIL even when the action is
        // authorization.
        if (TextUtils.isEmpty(src)) {
            platform.notifyError(action, ErrorCodeEnum.GET_USRINFO_FAIL, "get userinfo error");
            return;
        }
        try {
            JSONObject json = new JSONObject(src);
            if (!TextUtils.isEmpty(json.optString("access_token"))) {
                AccessTokenInfo info = new AccessTokenInfo(src);
                info.setToken(json.getString("access_token"));
                // getString and getLong throw JSONException if any of these four fields is
                // missing, and the catch then reports COMMON_ERROR with the raw text.
                info.setExpiresIn(json.getLong("expires_in"));
                info.setOpenid(json.getString("openid"));
                info.setRefeshToken(json.getString("refresh_token"));
                helper.saveAccessToken(info);
                if (action == Platform.ACTION_USER_INFOR) {
                    // run() is called directly, so the user info is fetched on this same thread,
                    // and UserInfoTask does the notifyComplete.
                    new UserInfoTask(helper, info.getToken(), info.getOpenid()).run();
                } else {
                    platform.notifyComplete(action, info);
                }
            } else {
                Logger.e("TokenTask", "get token fail:" + src);
                // A reply without access_token is read as WeChat's error object; if errcode or
                // errmsg is missing, the catch reports it instead.
                platform.notifyError(action, json.getInt("errcode"), json.getString("errmsg"));
            }
        } catch (JSONException e) {
            Logger.e("TokenTask", "get token fail:" + e.toString());
            platform.notifyError(action, ErrorCodeEnum.COMMON_ERROR, "parse info error:" + src);
        }
    }
}
