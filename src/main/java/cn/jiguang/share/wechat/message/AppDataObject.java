/*
 * App-extend message content, accepted when any one of a file path, file bytes or extra info is
 * present. writeToBundle stores all three fields under _wxappextendobject_ keys, including any
 * that are null.
 */
package cn.jiguang.share.wechat.message;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

public class AppDataObject extends MediaObject {
    public String filePath;
    public byte[] fileData;
    public String extInfo;

    @Override
    public ErrorCodeEnum checkValid() {
        // It fails only when all three are missing, and a zero-length byte array counts as
        // missing.
        if (TextUtils.isEmpty(filePath) && (fileData == null || fileData.length == 0) && TextUtils.isEmpty(extInfo)) {
            return ErrorCodeEnum.MISS_SHARE_PARAMS;
        }
        return ErrorCodeEnum.OK;
    }

    @Override
    public String getType() {
        return "WXAppExtendObject";
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        bundle.putString("_wxappextendobject_extInfo", extInfo);
        bundle.putString("_wxappextendobject_filePath", filePath);
        bundle.putByteArray("_wxappextendobject_fileData", fileData);
    }
}
