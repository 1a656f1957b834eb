/*
 * Runs a third-party app's login screen from inside a plugin activity. setThirdIntent and
 * setAuthorizeHelper must be called before onCreate, which launches the intent for a result or
 * finishes at once if there is no intent. When a result with the matching request code comes back,
 * a null intent is reported as a cancel through the helper's listener, and any other result is
 * handed to the helper. The activity finishes after every result.
 */
package cn.jiguang.share.android.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jiguang.share.android.ui.PluginActivity;
import cn.jiguang.share.android.utils.Logger;

public class ClientLoginActivity extends PluginActivity {

	/**
	 * Results carrying any other request code are not passed to the helper, but they still finish
	 * the activity.
	 */
	public static final int REQUEST_CODE = 1000;

	private static final String TAG = decode("");

	private static final String[] messages = { decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };

	private AuthorizeHelper authorizeHelper;
	/**
	 * Set when the matching result arrives, so a back press after that point does not send a
	 * second cancel.
	 */
	private boolean hasActioned;
	private Intent thirdIntent;

	public void setAuthorizeHelper(AuthorizeHelper helper) {
		authorizeHelper = helper;
	}

	public void setThirdIntent(Intent intent) {
		thirdIntent = intent;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e(TAG, messages[1] + requestCode + messages[6] + resultCode + messages[4] + data);

		// The finish call after this block runs whatever the request code is.
		if (requestCode == REQUEST_CODE) {
			hasActioned = true;

			// A missing result intent means the user left the login screen, so it counts as a
			// cancel rather than an error.
			if (data == null) { // 用户取消登录
				if (authorizeHelper != null
						&& authorizeHelper.getAuthorizeListener() != null) {
					authorizeHelper.getAuthorizeListener().onCancel();
				}
			} else {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// 只记录键名，不记录可能含有授权凭据的值
					Logger.e(TAG, messages[5] + extras.keySet());
					for (String key : extras.keySet()) {
						Logger.e(messages[3], messages[2] + key);
					}
				}

				if (authorizeHelper != null) {
					// The helper receives the host activity and the untouched result so it can
					// read the platform-specific extras.
					authorizeHelper.onActivityResult(activity, requestCode, resultCode, data);
				}
			}
		}

		// 重要一句！！关闭登录页面，完成第三方登录
		finish();
	}

	@Override
	public void onCreate() {
		if (thirdIntent != null) {
			activity.startActivityForResult(thirdIntent, REQUEST_CODE);
		} else {
			finish();
		}
	}

	@Override
	public void onBackPress() {
		super.onBackPress();

		/* 如果用户未选择验证方法，就按了硬件返回键，
		 * 需要告知第三方处理取消登录事件 */
		if (!hasActioned && authorizeHelper != null
				&& authorizeHelper.getAuthorizeListener() != null) {
			authorizeHelper.getAuthorizeListener().onCancel();
		}
	}

	// 对混淆后的字符串逐字符异或还原
	private static String decode(String encoded) {
		// Each char is XORed with a mask picked by its index mod 5; for example, index 7 gives 7 %
		// 5 = 2, so the mask is 72.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 119;
					break;
				case 1:
					mask = 78;
					break;
				case 2:
					mask = 72;
					break;
				case 3:
					mask = 101;
					break;
				default:
					mask = 49;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning lets equal results share one String instance.
		return new String(chars).intern();
	}
}
