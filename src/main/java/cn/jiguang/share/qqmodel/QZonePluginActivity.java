/*
 * Launches QQ with the link QZoneHelper built and reports the outcome once, when this activity is
 * destroyed. The three setters must run before show so that onCreate has the scheme and the link.
 * A reply can arrive as the starting intent of a new instance, through onNewIntent or through
 * onActivityResult; each stores a ShareResult and finishes, and onDestroy passes it to
 * handleResult.
 */
package cn.jiguang.share.qqmodel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.ui.PluginActivity;
import cn.jiguang.share.android.utils.AndroidUtils;
import cn.jiguang.share.android.utils.JsonUtil;
import cn.jiguang.share.android.utils.Logger;

import java.util.HashMap;

/**
 * Opens the share link in QQ and turns the reply into notifyComplete, notifyError or notifyCancel,
 * all with Platform.ACTION_SHARE.
 */
public class QZonePluginActivity extends PluginActivity {
	
	/**
	 * Holds the latest reply; each later setResult overwrites the earlier one.
	 */
	private ShareResult result;
	
	private String shareUrl;
	private String scheme;
	private AbsPlatform platform;
	
	public void setScheme(String scheme) {
		// The scheme becomes "tencent" plus the appId, and replies are matched against it by
		// prefix.
		this.scheme = "tencent" + scheme;
	}
	
	public void setPlatform(AbsPlatform platform){
		this.platform = platform;
	}
	
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
	
	@Override
	public void onCreate() {
		Intent intent = activity.getIntent();
		String intentScheme = "";
		if(intent != null){
			intentScheme = intent.getScheme();
		} 
		
		// When started by QQ's reply intent, the activity keeps the reply for onDestroy to report
		// instead of starting another share.
		if(!TextUtils.isEmpty(intentScheme) && intentScheme.startsWith(scheme)){
			result = new ShareResult();
			result.setResult(Activity.RESULT_OK,intent);
			finish();
		}else {
			beginShare();
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d("QZonePluginActivity", "onNewIntent intent=" + intent);
        // Any existing holder is reused, so the newest intent wins.
        if (result == null) {
            result = new ShareResult();
        }

        result.setResult(Activity.RESULT_OK,intent);
        finish();
	}
	
	private void beginShare(){
		Logger.d("QZonePluginActivity", "beginShare");
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(shareUrl));
			intent.putExtra("is_qq_mobile_share", true);
			intent.putExtra("pkg_name",activity.getPackageName());
			activity.startActivityForResult(intent, 10103);
			// A reply by the scheme starts a new shell, which finds this screen under the scheme.
			putActivity(scheme);
		} catch (Throwable t) {
			// A failed launch reports SHARE_FAIL with the throwable; without a platform nothing is
			// reported.
			if(platform != null)
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL.getCode(), t);
		}
	}
	
	private void handleResult(ShareResult shareResult){
		
		if(shareResult == null){
			if(platform != null)
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL.getCode(), "result is null");
			return;
		}
		
		if(shareResult.resultCode == Activity.RESULT_OK){
			Intent intent = shareResult.data;
			if(intent == null){
				if(platform != null)
					platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL.getCode(), "intent is null");
				return;
			}
			String inScheme = intent.getScheme();
			Logger.d("QZonePluginActivity", "intentScheme:"+inScheme);
			// A reply whose scheme does not match produces no callback at all.
			if(inScheme == null || !inScheme.startsWith(scheme)){
				return;
			}

			finish();
			String dataString = intent.getDataString();
			Bundle bundle = AndroidUtils.urlToBundle(dataString);
			// String.valueOf turns a missing key into "null": with a share action but no result,
			// the cancel branch runs; with no action, nothing is reported.
			String result = String.valueOf(bundle.get("result"));
			String action = String.valueOf(bundle.get("action"));
			Logger.d("QZonePluginActivity","result:" + result);
			if ("shareToQQ".equals(action) || "shareToQzone".equals(action)) {
				String response = String.valueOf(bundle.get("response"));
				if ("complete".equals(result)) {
					if(platform != null){
						// The response text is parsed as JSON into the map given to
						// notifyComplete.
						HashMap<String,Object> actionResult = new JsonUtil().fromJson(response);
						platform.notifyComplete(Platform.ACTION_SHARE, actionResult);
					}
				} else if ("error".equals(result)) {
					if(platform != null)
						platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL.getCode(), response);
				} else if(platform != null){
					platform.notifyCancel(Platform.ACTION_SHARE);
				}
			}
		}else {
			// Any result code other than RESULT_OK is reported as a cancel.
			if(platform != null)
				platform.notifyCancel(Platform.ACTION_SHARE);
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("QZonePluginActivity","##onActivityResult requestCode="+requestCode+",resultCode="+resultCode+",data="+data);
		if (result == null)
			result = new ShareResult();
		result.setResult(resultCode, data);
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d("QZonePluginActivity","##onDestroy");
		// Results stored by onCreate, onActivityResult or onNewIntent are reported only here, after
		// finish. If none stored one, result is null and the error "result is null" is reported.
		handleResult(result);
	}
}
