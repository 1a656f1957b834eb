/*
 * Runs on the thread started by requestUserInfo. It builds the users/show URL from the stored
 * token and uid, does a blocking GET, and passes the body unchecked to the callback when one is
 * given.
 */
package cn.jiguang.share.weibo;

import cn.jiguang.share.android.helper.HttpManager;

class UserInfoRequest implements Runnable {
	final WeiboAuthHelper owner;
	final ResponseCallback cb;

	UserInfoRequest(WeiboAuthHelper owner, ResponseCallback cb) {
		this.owner = owner;
		this.cb = cb;
	}

	public void run() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://api.weibo.com/2/users/show.json?").append("&access_token=").append(owner.getPlatform().getDb().getToken()).append("&uid=").append(owner.getPlatform().getDb().getUserId());
		String usrJson = HttpManager.httpGetWithUrl(sb.toString());
		if (cb != null) {
			cb.onResponse(usrJson);
		}
	}
}
