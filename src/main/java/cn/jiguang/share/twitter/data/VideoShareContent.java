package cn.jiguang.share.twitter.data;

import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

import java.io.File;

/** The video file of a share. */
public class VideoShareContent {
    private String videoPath;

    /** The share type is taken as the callers pass it; the content does not depend on it. */
    public VideoShareContent(int shareType) {
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    ErrorCodeEnum check() {
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).isFile()) {
            return ErrorCodeEnum.FILE_NOT_EXIST;
        }
        return ErrorCodeEnum.OK;
    }
}
