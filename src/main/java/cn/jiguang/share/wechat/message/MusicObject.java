/*
 * Music message content holding a page URL and a music URL; checkValid needs either one, and
 * writeToBundle maps them onto WeChat's own key names.
 */
package cn.jiguang.share.wechat.message;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

public class MusicObject extends MediaObject {
    /** The page the message opens. */
    public String webpageUrl;
    /** The music itself. */
    public String musicUrl;

    @Override
    public ErrorCodeEnum checkValid() {
        if (TextUtils.isEmpty(webpageUrl) && TextUtils.isEmpty(musicUrl)) {
            return ErrorCodeEnum.URL_EMPTY;
        }
        return ErrorCodeEnum.OK;
    }

    @Override
    public String getType() {
        return "WXMusicObject";
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        // The page URL goes under the _musicUrl key, and the music itself goes under
        // _musicDataUrl.
        bundle.putString("_wxmusicobject_musicUrl", webpageUrl);
        bundle.putString("_wxmusicobject_musicDataUrl", musicUrl);
    }
}
