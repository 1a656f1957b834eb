package cn.jiguang.share.weibo;

import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.ui.PluginActivity;

/**
 * Hands the share Bundle to the Weibo app with startActivityForResult and turns its answer into
 * the platform's share result: no data is a cancel, _weibo_resp_errcode 0 (or none) is success,
 * any other code an error with _weibo_resp_errstr.
 */
class ClientShareActivity extends PluginActivity {

	static final int REQUEST_CODE = 1001;

	private AbsPlatform platform;
	private String packageName;
	private Bundle shareData;

	void setPlatform(AbsPlatform platform) {
		this.platform = platform;
	}

	void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	// The type is already in the Bundle's keys (_weibo_command_type or the flat keys of type 2).
	void setShareData(int shareType, Bundle bundle) {
		this.shareData = bundle;
	}

	@Override
	public void onCreate() {
		Intent intent = new Intent("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY");
		intent.setPackage(packageName);
		intent.putExtras(shareData);
		intent.putExtra("_weibo_appPackage", activity.getPackageName());
		intent.putExtra("_weibo_appKey", ((SinaWeibo) platform).getAppKey());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			if (data == null) {
				platform.notifyCancel(Platform.ACTION_SHARE);
			} else {
				int errCode = data.getIntExtra("_weibo_resp_errcode", 0);
				if (errCode == 0) {
					platform.notifyComplete(Platform.ACTION_SHARE, null);
				} else {
					platform.notifyError(Platform.ACTION_SHARE, errCode, data.getStringExtra("_weibo_resp_errstr"));
				}
			}
		}
		finish();
	}
}
