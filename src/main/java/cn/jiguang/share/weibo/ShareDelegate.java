/*
 * Passes the share editor's onShare result to WeiboAuthHelper.runShareTask, which posts the share
 * on a new background thread.
 */
package cn.jiguang.share.weibo;

import android.app.Activity;

import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.weibo.auth.ResultListener;

class ShareDelegate implements ResultListener {

	final WeiboAuthHelper owner;

	ShareDelegate(WeiboAuthHelper owner) {
		this.owner = owner;
	}

	@Override
	public void onShare(Activity activity, ShareParams params, boolean attachImage) {
		owner.runShareTask(activity, params, attachImage);
	}

}
