package cn.jiguang.share.twitter.data;

import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

/** A text share: the status is the text, which must be given and fit in a tweet. */
public class ShareContent {
    static final int MAX_STATUS_LENGTH = 280;
    protected final int shareType;
    private String text;

    public ShareContent(int shareType) {
        this.shareType = shareType;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The text of the tweet that is posted. */
    public String getStatus() {
        return text == null ? "" : text;
    }

    public ErrorCodeEnum check() {
        if (TextUtils.isEmpty(getStatus())) {
            return ErrorCodeEnum.MISS_SHARE_PARAMS;
        }
        if (getStatus().length() > MAX_STATUS_LENGTH) {
            return ErrorCodeEnum.TEXT_SIZE_OUT_LIMIT;
        }
        return ErrorCodeEnum.OK;
    }
}
