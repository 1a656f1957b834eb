/*
 * Copies the request's version, title, text and thumbnail into a Bundle, tags it with the media
 * type, then lets the media object add its own fields.
 */
package cn.jiguang.share.wechat;

import android.os.Bundle;

import cn.jiguang.share.wechat.message.SendMessageRequest;

/** Writes a message under the keys the WeChat app reads. */
class RequestBundler {
    static Bundle toBundle(SendMessageRequest req) {
        Bundle bundle = new Bundle();
        bundle.putInt("_wxobject_sdkVer", req.sdkVersion);
        bundle.putString("_wxobject_title", req.title);
        bundle.putString("_wxobject_description", req.text);
        bundle.putByteArray("_wxobject_thumbdata", req.thumbData);
        // The identifier is the fixed prefix followed by getType(), so it names the kind of media.
        bundle.putString("_wxobject_identifier_", "com.tencent.mm.sdk.openapi." + req.mediaObject.getType());
        req.mediaObject.writeToBundle(bundle);
        return bundle;
    }
}
