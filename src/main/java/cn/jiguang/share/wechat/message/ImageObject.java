/*
 * Image message content, given as a path or as bytes; checkValid needs one of them, and
 * writeToBundle stores both, null or not, under _wximageobject_ keys.
 */
package cn.jiguang.share.wechat.message;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

public class ImageObject extends MediaObject {
    public String imagePath;
    public byte[] imageData;

    @Override
    public ErrorCodeEnum checkValid() {
        // An empty byte array counts as no data, so a path is then required.
        if (TextUtils.isEmpty(imagePath) && (imageData == null || imageData.length == 0)) {
            return ErrorCodeEnum.IMAGE_PARA_EMPTY;
        }
        return ErrorCodeEnum.OK;
    }

    @Override
    public String getType() {
        return "WXImageObject";
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        bundle.putByteArray("_wximageobject_imageData", imageData);
        bundle.putString("_wximageobject_imagePath", imagePath);
    }
}
