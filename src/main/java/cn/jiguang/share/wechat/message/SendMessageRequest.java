/*
 * Wraps a MediaObject with its title, description and thumbnail. validate checks only these outer
 * limits and leaves the object's own fields to its checkValid.
 */
package cn.jiguang.share.wechat.message;

import cn.jiguang.share.android.api.ErrorCodeEnum;

/** A message to WeChat: the object, its title, description (text) and thumbnail. */
public class SendMessageRequest {
    public MediaObject mediaObject;
    public String title;
    /** WeChat's description. */
    public String text;
    public int sdkVersion;
    public byte[] thumbData;

    public SendMessageRequest(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public ErrorCodeEnum validate() {
        if (title != null && title.length() > 512) {
            return ErrorCodeEnum.TITLE_SIZE_OUT_LIMIT;
        }
        if (text != null && text.length() > 1024) {
            return ErrorCodeEnum.TEXT_SIZE_OUT_LIMIT;
        }
        // Mini-program thumbnails may be up to 131072 bytes and all others up to 65536; a
        // 100000-byte thumbnail therefore passes for a MiniProgramObject but fails for a
        // WebPageObject.
        int thumbLimit = mediaObject instanceof MiniProgramObject ? 131072 : 65536;
        if (thumbData != null && thumbData.length > thumbLimit) {
            return ErrorCodeEnum.PIC_SIZE_OUT_LIMIT;
        }
        return ErrorCodeEnum.OK;
    }
}
