/*
 * Extends the text share with a url appended to the status and an optional image or video
 * attachment, and validates them together.
 */
package cn.jiguang.share.twitter.data;

import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.Platform;

/** Text and url with one kind of media: images or a video. A webpage (type 3) needs its url. */
public class WebShareContent extends ShareContent {
    private String url;
    private ImageShareContent imageContent;
    private VideoShareContent videoContent;

    public WebShareContent(int shareType) {
        super(shareType);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageContent(ImageShareContent imageContent) {
        this.imageContent = imageContent;
    }

    public ImageShareContent getImageContent() {
        return imageContent;
    }

    public void setVideoContent(VideoShareContent videoContent) {
        this.videoContent = videoContent;
    }

    public VideoShareContent getVideoContent() {
        return videoContent;
    }

    /** The text followed by the url, when there is one. */
    @Override
    public String getStatus() {
        String text = super.getStatus();
        if (TextUtils.isEmpty(url)) {
            return text;
        }
        return text.length() == 0 ? url : text + " " + url;
    }

    @Override
    public ErrorCodeEnum check() {
        // The 280-character limit counts the appended url; unlike ShareContent.check, an empty
        // status passes here.
        if (getStatus().length() > MAX_STATUS_LENGTH) {
            return ErrorCodeEnum.TEXT_SIZE_OUT_LIMIT;
        }
        // Only the webpage share type requires a url.
        if (shareType == Platform.SHARE_WEBPAGE && TextUtils.isEmpty(url)) {
            return ErrorCodeEnum.URL_EMPTY;
        }
        // Images take precedence: when both are set, the video is never checked.
        if (imageContent != null) {
            return imageContent.check();
        }
        if (videoContent != null) {
            return videoContent.check();
        }
        return ErrorCodeEnum.OK;
    }
}
