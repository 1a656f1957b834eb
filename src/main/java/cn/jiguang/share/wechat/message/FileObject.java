/*
 * File message content, given as a path or as bytes; checkValid needs one of them, and
 * writeToBundle stores both under _wxfileobject_ keys.
 */
package cn.jiguang.share.wechat.message;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

public class FileObject extends MediaObject {
    public String filePath;
    public byte[] fileData;

    @Override
    public ErrorCodeEnum checkValid() {
        if (TextUtils.isEmpty(filePath) && (fileData == null || fileData.length == 0)) {
            // FILE_NOT_EXIST here only means neither source was given, because the path is never
            // checked on disk.
            return ErrorCodeEnum.FILE_NOT_EXIST;
        }
        return ErrorCodeEnum.OK;
    }

    @Override
    public String getType() {
        return "WXFileObject";
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        bundle.putString("_wxfileobject_filePath", filePath);
        bundle.putByteArray("_wxfileobject_fileData", fileData);
    }
}
