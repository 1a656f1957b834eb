package cn.jiguang.share.wechat.message;

import android.os.Bundle;

import cn.jiguang.share.android.api.ErrorCodeEnum;

/** The content of a message to WeChat; RequestBundler writes it under the keys the WeChat app reads. */
public abstract class MediaObject {

    /** OK, or the error a message over WeChat's limits ends in. */
    public abstract ErrorCodeEnum checkValid();

    /** The class name the WeChat app reads the object as (com.tencent.mm.sdk.openapi.<type>). */
    public abstract String getType();

    public abstract void writeToBundle(Bundle bundle);
}
