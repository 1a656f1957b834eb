/*
 * Emoji message content, given either as a path or as raw bytes; checkValid needs at least one of
 * them, and writeToBundle stores both under _wxemojiobject_ keys.
 */
package cn.jiguang.share.wechat.message;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

public class EmojiObject extends MediaObject {
    public String emojiPath;
    public byte[] emojiData;

    @Override
    public ErrorCodeEnum checkValid() {
        // IMAGE_PARA_EMPTY comes back only when the path is null or empty and the array is null or
        // has zero length.
        if (TextUtils.isEmpty(emojiPath) && (emojiData == null || emojiData.length == 0)) {
            return ErrorCodeEnum.IMAGE_PARA_EMPTY;
        }
        return ErrorCodeEnum.OK;
    }

    @Override
    public String getType() {
        return "WXEmojiObject";
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        bundle.putString("_wxemojiobject_emojiPath", emojiPath);
        bundle.putByteArray("_wxemojiobject_emojiData", emojiData);
    }
}
