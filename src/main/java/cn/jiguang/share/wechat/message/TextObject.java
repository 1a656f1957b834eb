/*
 * Plain-text message content. checkValid rejects a null or empty text, then any text longer than
 * 10240 characters, and writeToBundle stores the text under _wxtextobject_text.
 */
package cn.jiguang.share.wechat.message;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

public class TextObject extends MediaObject {
    public String text;

    @Override
    public ErrorCodeEnum checkValid() {
        if (TextUtils.isEmpty(text)) {
            return ErrorCodeEnum.MISS_SHARE_PARAMS;
        }
        // Exactly 10240 characters still passes; the length is counted in UTF-16 chars.
        if (text.length() > 10240) {
            return ErrorCodeEnum.TEXT_SIZE_OUT_LIMIT;
        }
        return ErrorCodeEnum.OK;
    }

    @Override
    public String getType() {
        return "WXTextObject";
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        bundle.putString("_wxtextobject_text", text);
    }
}
