/*
 * Web-page message content: checkValid requires a URL of at most 10240 characters, and
 * writeToBundle stores it under _wxwebpageobject_webpageUrl.
 */
package cn.jiguang.share.wechat.message;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

public class WebPageObject extends MediaObject {
    public String webpageUrl;

    @Override
    public ErrorCodeEnum checkValid() {
        if (TextUtils.isEmpty(webpageUrl)) {
            return ErrorCodeEnum.URL_EMPTY;
        }
        // An over-long URL reports ILLEGAL_URL rather than a size error, and the URL's form is
        // never checked.
        if (webpageUrl.length() > 10240) {
            return ErrorCodeEnum.ILLEGAL_URL;
        }
        return ErrorCodeEnum.OK;
    }

    @Override
    public String getType() {
        return "WXWebpageObject";
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        bundle.putString("_wxwebpageobject_webpageUrl", webpageUrl);
    }
}
