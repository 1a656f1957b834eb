package cn.jiguang.share.weibo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.utils.Logger;

/**
 * Sina Weibo: keys from the SinaWeibo section of the config; the Weibo app when it is installed,
 * else the web login and the API share of WeiboAuthHelper.
 */
public class SinaWeibo extends AbsPlatform {
	public static final String Name = "SinaWeibo";

	// Set by init, which AbsPlatform's constructor calls: no initializers here.
	private String appKey;
	private String appSecret;
	private String redirectUrl;
	private String scope;
	private WeiboAuthHelper authHelper;

	public SinaWeibo(Context context) {
		super(context);
		authHelper = WeiboAuthHelper.getInstance(this);
	}

	@Override
	public String getName() {
		return Name;
	}

	public void init(String tag) {
		appKey = JShareInterface.getFieldByName(Name, "AppKey");
		appSecret = JShareInterface.getFieldByName(Name, "AppSecret");
		redirectUrl = JShareInterface.getFieldByName(Name, "RedirectUrl");
		scope = JShareInterface.getFieldByName(Name, "Scope");
		Logger.d(Name, tag + " info,appKey:" + appKey);
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getScope() {
		return scope;
	}

	/** The installed Weibo app, found by the SSO service it exports; null when there is none. */
	public ComponentName getWeiboInfo() {
		ResolveInfo info = context.getPackageManager().resolveService(new Intent("com.sina.weibo.remotessoservice"), 0);
		return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	@Override
	public boolean isClientValid() {
		return getWeiboInfo() != null;
	}

	@Override
	public boolean isWebViewEnable() {
		return true;
	}

	public int getVcode() {
		return 0;
	}

	public int getType() {
		return 1;
	}

	protected void doAuthorize(String[] permissions) {
		authHelper.doAuth(null);
	}

	protected void userInfor(String uid) {
		authHelper.showUser(uid);
	}

	protected void doShare(ShareParams shareParams) {
		authHelper.doShare(shareParams);
	}

	protected boolean checkShareParams(ShareParams shareParams) {
		return authHelper.checkShareParams(shareParams);
	}

	public void follow(String uid) {
	}

	public void setNetworkDevinfo() {
	}

	public boolean checkAuthorize(int response, Object data) {
		return false;
	}

	public boolean hasShareCallback() {
		return true;
	}
}
