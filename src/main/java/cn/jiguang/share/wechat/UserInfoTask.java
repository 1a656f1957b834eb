/*
 * On its own thread, run sends a GET to WeChat's sns/userinfo endpoint with the token and openid.
 * onResponse turns the JSON reply into a UserInfo reported to the helper's platform, or reports
 * the failure under the helper's current action.
 */
package cn.jiguang.share.wechat;

import android.text.TextUtils;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.helper.HttpManager;
import cn.jiguang.share.android.model.UserInfo;
import cn.jiguang.share.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches the user's info with a token and openid (WeChatHelper.requestUserInfo starts it). */
class UserInfoTask extends Thread {
    private final WeChatHelper helper;
    private final String token;
    private final String openid;

    UserInfoTask(WeChatHelper helper, String token, String openid) {
        this.helper = helper;
        this.token = token;
        this.openid = openid;
    }

    @Override
    public void run() {
        onResponse(HttpManager.httpGetWithUrl("https://api.weixin.qq.com/sns/userinfo?"
                + "&access_token=" + token + "&openid=" + openid));
    }

    void onResponse(String src) {
        AbsPlatform platform = helper.getPlatform();
        int action = helper.getAction();
        if (TextUtils.isEmpty(src)) {
            platform.notifyError(action, ErrorCodeEnum.GET_USRINFO_FAIL, "get userinfo error");
            return;
        }
        try {
            JSONObject json = new JSONObject(src);
            // The presence of openid marks a successful reply; otherwise the body is read as
            // errcode and errmsg.
            if (json.has("openid")) {
                UserInfo userInfo = new UserInfo(src);
                userInfo.setOpenid(json.getString("openid"));
                userInfo.setName(json.getString("nickname"));
                userInfo.setImageUrl(json.getString("headimgurl"));
                // nickname, headimgurl and sex are required as well; if one is missing a
                // JSONException is thrown, and the reply text is reported as GET_USRINFO_FAIL.
                userInfo.setGender(json.getInt("sex"));
                platform.notifyComplete(action, userInfo);
            } else {
                platform.notifyError(action, json.getInt("errcode"), json.getString("errmsg"));
            }
        } catch (JSONException e) {
            Logger.e("UserInfoTask", "get userinfo error:" + e.toString());
            platform.notifyError(action, ErrorCodeEnum.GET_USRINFO_FAIL, "get userinfo error:" + src);
        }
    }
}
