/*
 * Mini-program message content. checkValid requires the fallback page URL first and then userName,
 * and writeToBundle copies all five fields under _wxminiprogram_ keys.
 */
package cn.jiguang.share.wechat.message;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

public class MiniProgramObject extends MediaObject {
    /** The page older WeChat versions open instead. */
    public String webpageUrl;
    public String path;
    public String userName;
    /** 0 release, 1 test, 2 preview. */
    public int miniProgramType;
    public boolean withShareTicket;

    @Override
    public ErrorCodeEnum checkValid() {
        // The URL check runs first, so a message missing both the URL and userName reports
        // URL_EMPTY rather than MISS_SHARE_PARAMS.
        if (TextUtils.isEmpty(webpageUrl)) {
            return ErrorCodeEnum.URL_EMPTY;
        }
        if (TextUtils.isEmpty(userName)) {
            return ErrorCodeEnum.MISS_SHARE_PARAMS;
        }
        return ErrorCodeEnum.OK;
    }

    @Override
    public String getType() {
        return "WXMiniProgramObject";
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        bundle.putString("_wxminiprogram_webpageurl", webpageUrl);
        bundle.putString("_wxminiprogram_username", userName);
        // path is never checked, so it is written even when null, and miniProgramType goes out
        // exactly as given.
        bundle.putString("_wxminiprogram_path", path);
        bundle.putBoolean("_wxminiprogram_withsharetiket", withShareTicket);
        bundle.putInt("_wxminiprogram_type", miniProgramType);
    }
}
