/*
 * Handles the JSON user-info response that ShareEditActivity requests. It reads the user name from
 * the response, caches it in the platform's db and posts an update of the name label to the UI
 * thread. Using runOnUiThread keeps the view change on the main thread whatever thread delivers
 * the callback.
 */
package cn.jiguang.share.weibo.auth;

import android.text.TextUtils;

import cn.jiguang.share.android.helper.HashHelper;
import cn.jiguang.share.weibo.ResponseCallback;

import java.util.HashMap;

class UserInfoHandler implements ResponseCallback {
    final ShareEditActivity shareActivity;

    UserInfoHandler(ShareEditActivity activity) {
        this.shareActivity = activity;
    }

    @Override
    public void onResponse(String value) {
        // An empty response, a failed parse or an empty map all leave the activity unchanged.
        if (!TextUtils.isEmpty(value)) {
            HashHelper hashHelper = new HashHelper();
            HashMap data = hashHelper.fromJson(value);
            if (data != null && data.size() > 0) {
                // The cast throws ClassCastException if the value under this key is not a String.
                // A missing key yields null, which the next check filters out.
                shareActivity.userName = (String) data.get(userNameKey);
                if (!TextUtils.isEmpty(shareActivity.userName)) {
                    // platform is non-null here, because the request is sent only through a
                    // WeiboAuthHelper, and onCreate took platform from that helper.
                    shareActivity.platform.getDb().putUserName(shareActivity.userName);
                    // UserNameUpdater is given this handler, through which it can reach
                    // shareActivity.
                    shareActivity.activity.runOnUiThread(new UserNameUpdater(this));
                }
            }
        }
    }

    private static final String userNameKey = decode("");

    // Strings are stored XOR-encoded and decoded once when the class loads.
    private static String decode(String encoded) {
        // Same scheme as the other classes in this package, with its own five-key cycle.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
