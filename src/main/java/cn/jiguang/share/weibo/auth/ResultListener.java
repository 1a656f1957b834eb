package cn.jiguang.share.weibo.auth;

import android.app.Activity;

import cn.jiguang.share.android.api.ShareParams;

/** Told when the user sends from ShareEditActivity; attachImage says whether the image goes too. */
public interface ResultListener {
    void onShare(Activity activity, ShareParams shareParams, boolean attachImage);
}
