/*
 * Video message content given as a URL; checkValid rejects a null or empty URL with URL_EMPTY, and
 * writeToBundle stores it under _wxvideoobject_videoUrl.
 */
package cn.jiguang.share.wechat.message;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

public class VideoObject extends MediaObject {
    public String videoUrl;

    @Override
    public ErrorCodeEnum checkValid() {
        // Only emptiness is checked here, not the URL's form.
        if (TextUtils.isEmpty(videoUrl)) {
            return ErrorCodeEnum.URL_EMPTY;
        }
        return ErrorCodeEnum.OK;
    }

    @Override
    public String getType() {
        return "WXVideoObject";
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        bundle.putString("_wxvideoobject_videoUrl", videoUrl);
    }
}
