/*
 * Drives Weibo authorization, sharing and user-info lookup for a SinaWeibo platform through one
 * shared instance that holds the app's key, secret, redirect URI, scope, package name and key
 * hash. Authorization tries the installed client's SSO service and otherwise falls back to a web
 * login, whose redirects reach checkUrl; onActivityResult handles extras returned by the client.
 * Tokens go through onAuthSuccess and handleAccessToken, which save them and resume the pending
 * action. Sharing goes through the client when it is installed, and otherwise through the API
 * editor once the user is authorized.
 */
package cn.jiguang.share.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.auth.AuthorizeHelper;
import cn.jiguang.share.android.auth.ClientLoginActivity;
import cn.jiguang.share.android.auth.WebLoginActivity;
import cn.jiguang.share.android.model.AccessTokenInfo;
import cn.jiguang.share.android.ui.JGWebViewClient;
import cn.jiguang.share.android.utils.AndroidUtils;
import cn.jiguang.share.android.utils.BitmapUtil;
import cn.jiguang.share.android.utils.DeviceInfo;
import cn.jiguang.share.android.utils.FileUtils;
import cn.jiguang.share.android.utils.Logger;
import cn.jiguang.share.weibo.auth.ShareEditActivity;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;

import java.io.File;

public class WeiboAuthHelper extends AuthorizeHelper {

	/**
	 * Reads all configuration from the platform once. The key hash is computed for the host
	 * package and is later sent in the authorize URL.
	 */
	private WeiboAuthHelper(SinaWeibo platform) {
		super(platform);
		appKey = platform.getAppKey();
		redirectUri = platform.getRedirectUrl();
		scope = platform.getScope();
		appSecret = platform.getAppSecret();
		packageName = platform.getContext().getPackageName();
		keyHash = KeyHashUtil.getKeyHash(platform.getContext(), packageName);
	}

	/**
	 * Kept by shareInternal so that, when authorization interrupts a share, handleAccessToken can
	 * open the editor with the same parameters.
	 */
	private ShareParams mShareParams;

	String appKey;
	private String appSecret;
	private String redirectUri;
	private String scope;
	/**
	 * Chooses the bundle layout in buildShareBundle: 2 gives the extended-share keys, and any
	 * other value gives the message-object form.
	 */
	private int shareType = 1;
	private String packageName;
	private String keyHash;
	private static WeiboAuthHelper instance;

	/**
	 * Builds the helper on the first call and returns that instance afterwards, so any platform
	 * passed in later calls is ignored.
	 */
	public static WeiboAuthHelper getInstance(SinaWeibo platform) {
		if (instance == null) {
			synchronized (lock) {
				instance = new WeiboAuthHelper(platform);
			}
		}
		return instance;
	}

	/**
	 * Reads the extras the client app returns, and data must not be null. A missing
	 * _weibo_appPackage is a common error; otherwise errcode 0 sends the extras to onAuthSuccess,
	 * and any other code is reported with errstr.
	 */
	public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		String appPackage = data.getStringExtra("_weibo_appPackage");
		String transaction = data.getStringExtra("_weibo_transaction");

		if (TextUtils.isEmpty(appPackage)) {
			onAuthError(ErrorCodeEnum.COMMON_ERROR.getCode(), new Throwable("handleWeiboResponse faild appPackage is null"));
		} else {
			int errCode = data.getExtras().getInt("_weibo_resp_errcode");
			String errMsg = data.getExtras().getString("_weibo_resp_errstr");

			if (errCode == 0) {
				// success
				onAuthSuccess(data.getExtras());
			} else {
				// error
				onAuthError(errCode, new Throwable(errMsg));
			}

			Logger.e("SinaHelper", "errCode:" + errCode + ",errMsg:" + errMsg + ",appPackage:" + appPackage + ",transaction:" + transaction);
		}
	}

	@Override
	public void checkUrl(Activity activity, String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		if (!TextUtils.isEmpty(url) && url.startsWith(getRedirectUri())) {
			Bundle values = AndroidUtils.urlToBundle(url);
			if (values == null) {
				onAuthError(ErrorCodeEnum.COMMON_ERROR.getCode(), new Throwable("can not decode url:" + url));
			} else {
				onAuthSuccess(values);
			}
			if (activity != null) {
				activity.finish();
			}
		} else if (!TextUtils.isEmpty(url) && url.startsWith("sinaweibo://browser/close")) {
			// 新浪微博授权完成后跳转
			Bundle values = AndroidUtils.urlToBundle(url);
			if (values == null) {
				onAuthError(ErrorCodeEnum.COMMON_ERROR.getCode(), new Throwable("can not decode url:" + url));
			} else {
				String errCode = values.getString("code");
				String errMsg = values.getString("msg");
				// A usable token is needed before the code is read; without one the result is a
				// generic auth error.
				AccessTokenInfo info = parseAccessToken(values);
				if (info == null || TextUtils.isEmpty(info.getToken())) {
					onAuthError(ErrorCodeEnum.COMMON_ERROR.getCode(), new Throwable("access token fail."));
				} else {
					saveAccessToken(info);
					// Once the token is saved, an absent code means cancel and "0" means complete
					// with the exported stored data. Any other code is an error, and it becomes -1
					// when not an integer: code=abc gives -1.
					if (TextUtils.isEmpty(errCode)) {
						platform.notifyCancel(action);
					} else {
						if (!"0".equals(errCode)) {
							int ec = -1;
							try {
								ec = Integer.valueOf(errCode);
							} catch (Throwable t) {
							}
							platform.notifyError(action, ec, errMsg);
						} else {
							platform.notifyComplete(action, platform.getDb().exportData());
						}
					}
				}
			}
			if (activity != null) {
				activity.finish();
			}
		}

	}

	/**
	 * Falls back to the API's default OAuth page when no redirect URL is configured. checkUrl
	 * matches URLs against this value by prefix.
	 */
	public String getRedirectUri() {
		if (TextUtils.isEmpty(redirectUri))
			return "https://api.weibo.com/oauth2/default.html";
		return redirectUri;
	}

	/**
	 * Also reports failure: when no token parses, error_code and error_description from the same
	 * values are reported, with -1 if the code is missing or not numeric.
	 */
	public void onAuthSuccess(Bundle values) {
		AccessTokenInfo info = parseAccessToken(values);
		if (info == null || TextUtils.isEmpty(info.getToken())) {
			String errorCode = values.getString("error_code");
			String errorDescription = values.getString("error_description");

			int err = -1;
			try {
				err = Integer.parseInt(errorCode);
			} catch (Throwable tr) {
			}
			platform.notifyError(action, err, errorDescription);
		} else {
			handleAccessToken(info);
		}
	}

	public void onAuthError(int errorCode, Throwable t) {
		platform.notifyError(action, errorCode, t);
	}

	@Override
	public void onAuthCancle() {
		Logger.d("SinaHelper", "action:" + action);
		platform.notifyCancel(action);
	}

	/**
	 * Returns null for null values or when any step throws. An expiry missing under both
	 * expires_in and expire_in, or not numeric, makes Long.parseLong throw and drops the whole
	 * token. For example, access_token=abc with expires_in=3600 gives expiresIn 3600.
	 */
	public AccessTokenInfo parseAccessToken(Bundle values) {
		AccessTokenInfo token = null;
		if (values != null) {
			try {
				token = new AccessTokenInfo(values);
				token.setToken(values.getString("access_token"));
				String expiresStr = values.getString("expires_in");
				if (TextUtils.isEmpty(expiresStr)) {
					expiresStr = values.getString("expire_in");
				}
				token.setExpiresIn(Long.parseLong(expiresStr));
				token.setRefeshToken(values.getString("refresh_token"));
				token.setOpenid(values.getString("uid"));
			} catch (Throwable t) {
				token = null;
			}
		}
		return token;
	}

	/**
	 * Saves the token, then resumes the action that started authorization. For any other action
	 * the token is only saved and nothing is notified.
	 */
	private void handleAccessToken(AccessTokenInfo info) {
		if (info != null && !TextUtils.isEmpty(info.getToken())) {
			saveAccessToken(info);
			if (action == Platform.ACTION_AUTHORIZING) {
				platform.notifyComplete(action, info);
			} else if (action == Platform.ACTION_SHARE) {
				// 显示分享dialog
				shareByApi(mShareParams);
			} else if (action == Platform.ACTION_USER_INFOR) {
				fetchUserInfo();
			}
		}
	}

	protected void setShareType(int type) {
		this.shareType = type;
	}

	/**
	 * Stages a /data image first: with no SD card it becomes bytes through fileTothumbData, and
	 * otherwise it is copied to the SD cache, falling back to bytes if the copy's length differs.
	 * Bytes over 2 MB abort with PIC_SIZE_OUT_LIMIT.
	 */
	protected void shareInternal(ShareParams shareParams) {
		mShareParams = shareParams;
		String imagePath = shareParams.getImagePath();
		byte[] thumbData = null;
		if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists() && imagePath.startsWith("/data")) {
			if (!DeviceInfo.getInstance().getSdcardState()) {// 数据干脆转byte发送
				try {
					thumbData = BitmapUtil.fileTothumbData(imagePath, 1024 * 512);
					// With the params path cleared, buildShareBundle falls through to the params
					// bitmap or these bytes.
					shareParams.setImagePath(null);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if (thumbData != null && thumbData.length > 2 * 1024 * 1024) {// 新浪不能大于2M
					platform.notifyError(action, ErrorCodeEnum.PIC_SIZE_OUT_LIMIT);
					return;
				}
			} else {// SD卡没有问题 copy到sd卡路径上
				File originFile = new File(imagePath);
				final File copyFile = new File(FileUtils.getSdCachePath(), originFile.getName());
				FileUtils.copyFile(imagePath, copyFile.getParentFile().getAbsolutePath(), copyFile.getName());
				if (!copyFile.exists() || copyFile.length() != originFile.length()) {// copy失败 用byte发送
					try {
						thumbData = BitmapUtil.fileTothumbData(imagePath, 1024 * 512);
						shareParams.setImagePath(null);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					if (thumbData != null && thumbData.length > 2 * 1024 * 1024) {// 新浪不能大于2M
						platform.notifyError(action, ErrorCodeEnum.PIC_SIZE_OUT_LIMIT);
						return;
					}
				} else {
					imagePath = copyFile.getAbsolutePath();
					shareParams.setImagePath(imagePath);
				}
			}

		}

		// The client path checks the local imagePath, which may still name the original /data
		// file. Missing, empty, or larger than 10 MB (10485760 bytes) fails with
		// PIC_SIZE_OUT_LIMIT.
		if (platform.isClientValid()) {
			if (!TextUtils.isEmpty(imagePath)) {
				File file = new File(imagePath);
				if (!file.exists() || file.length() == 0) {
					Logger.ee("SinaHelper", "image file not exists.");
					platform.notifyError(action, ErrorCodeEnum.PIC_SIZE_OUT_LIMIT, "image file not exists");
					return;
				}

				if (file.length() > 1024 * 1024 * 10) {
					Logger.ee("SinaHelper", "image file too large.");
					platform.notifyError(action, ErrorCodeEnum.PIC_SIZE_OUT_LIMIT);
					return;
				}
			}

			Bundle bundle = buildShareBundle(shareType, shareParams, thumbData);
			ClientShareActivity shareActivity = new ClientShareActivity();
			shareActivity.setPlatform(platform);
			shareActivity.setPackageName(((SinaWeibo) platform).getWeiboInfo().getPackageName());
			shareActivity.setShareData(shareType, bundle);
			shareActivity.show(platform.getContext(), null, true);
		} else {
			// Without the client, an authorized user goes straight to the API editor. Otherwise
			// web login runs, and handleAccessToken later resumes the share from mShareParams.
			if (getPlatform().isAuthValid()) {
				shareByApi(shareParams);
			} else {
				showLoginDialog();
			}
		}
	}

	/**
	 * In both layouts the image source is the params path first, then a bitmap that is not
	 * recycled, then the supplied bytes; only the first one available is used.
	 */
	private Bundle buildShareBundle(int shareType, ShareParams shareParams, byte[] imageData) {
		Bundle bundle = new Bundle();
		String title = shareParams.getTitle();
		String text = shareParams.getText();
		String imagePath = shareParams.getImagePath();
		String webPageUrl = shareParams.getUrl();

		if (shareType == 2) {

			bundle.putString("shareTitle", title);
			bundle.putString("shareDesc", text);
			bundle.putString("shareUrl", webPageUrl);
			bundle.putString("shareAppName", DeviceInfo.getInstance().getAppname());
			bundle.putString("shareBackScheme", "jsharesdk://sinaweibo");
			bundle.putString("share_from", "extend_share_570");
			byte[] imageBytes = null;
			if (!TextUtils.isEmpty(imagePath)) {
				imageBytes = BitmapUtil.fileToByte(imagePath);
			} else if (shareParams.getImageData() != null && !shareParams.getImageData().isRecycled()) {
				try {
					imageBytes = BitmapUtil.bitmapToByte(shareParams.getImageData());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else if (imageData != null && imageData.length > 0) {
				imageBytes = imageData;
			}
			if (imageBytes != null) {
				bundle.putByteArray("shareImage", imageBytes);
			}

		} else {
			ImageObject imageObject = null;
			TextObject textObject = new TextObject();
			if (!TextUtils.isEmpty(text)) {
				textObject.text = text;
			}
			if (!TextUtils.isEmpty(webPageUrl)) {
				textObject.actionUrl = webPageUrl;
			}
			try {
				if (!TextUtils.isEmpty(imagePath)) {
					imageObject = new ImageObject();
					imageObject.imagePath = imagePath;
				} else if (shareParams.getImageData() != null && !shareParams.getImageData().isRecycled()) {
					imageObject = new ImageObject();
					imageObject.setImageObject(shareParams.getImageData());
				} else if (imageData != null && imageData.length > 0) {
					imageObject = new ImageObject();
					imageObject.imageData = imageData;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// Tagged as command type 1, with the current time in milliseconds as
			// _weibo_transaction; onActivityResult reads that key only to log it.
			bundle.putInt("_weibo_command_type", 1);
			bundle.putString("_weibo_transaction", String.valueOf(System.currentTimeMillis()));

			if (textObject != null) {
				bundle.putParcelable("_weibo_message_text", textObject);
				bundle.putString("_weibo_message_text_extra", textObject.toExtraMediaString());
			}
			if (imageObject != null) {
				bundle.putParcelable("_weibo_message_image", imageObject);

				bundle.putString("_weibo_message_image_extra", imageObject.toExtraMediaString());
			}
		}

		return bundle;
	}

	/**
	 * Prefers client SSO by binding the remote SSO service, whose connection then launches client
	 * login. If the client is missing or binding fails, the web login opens instead.
	 */
	protected void authInternal(String username) {
		if (platform.isClientValid()) {
			String packageName = ((SinaWeibo) platform).getWeiboInfo().getPackageName();
			Intent intent = new Intent("com.sina.weibo.remotessoservice");
			intent.setPackage(packageName);
			boolean bound = platform.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			if (!bound) {
				showLoginDialog();
			}
		} else {
			showLoginDialog();
		}
	}

	/**
	 * Fetches at once when authorized. Otherwise it authorizes first, and handleAccessToken
	 * fetches afterwards for the user-info action.
	 */
	protected void getUserInfoInternal() {
		if (platform.isAuthValid()) {
			fetchUserInfo();
		} else {
			authInternal(null);
		}
	}

	protected boolean checkShareParams(ShareParams params) {
		if (TextUtils.isEmpty(appKey)) {
			Logger.ee("SinaHelper", "missing appKey, please check JGShareSDK.xml and try again.");
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_APPKEY);
			return false;
		} else if (TextUtils.isEmpty(appSecret)) {
			Logger.ee("SinaHelper", "missing appSecret, please check JGShareSDK.xml and try again.");
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_APPSECRET);
			return false;
		} else if (params == null) {
			Logger.ee("SinaHelper", "shareParams is null.");
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_SHARE_PARAMS);
			return false;
		}
		return true;
	}

	@Override
	public String getAuthorizeUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append("https://open.weibo.cn/oauth2/authorize?");
		sb.append("client_id=" + appKey + "&response_type=code&version=0031405000");
		sb.append("&redirect_uri=" + getRedirectUri() + "&display=mobile");
		sb.append("&scope=" + scope);
		sb.append("&packagename=" + packageName);
		sb.append("&key_hash=" + keyHash);
		return sb.toString();
	}

	/**
	 * Called by SsoServiceConnection with the SSO activity's names. The explicit intent carries
	 * the key, redirect and scope, and ClientLoginActivity starts it with this helper attached.
	 */
	final void launchClientLogin(String packageName, String activityName) {

		Intent intent = new Intent();
		intent.setClassName(packageName, activityName);
		intent.putExtra("appKey", appKey);
		intent.putExtra("redirectUri", redirectUri);
		intent.putExtra("scope", scope);

		ClientLoginActivity loginAct = new ClientLoginActivity();
		loginAct.setThirdIntent(intent);
		loginAct.setAuthorizeHelper(this);
		loginAct.show(platform.getContext(), null);

	}

	/**
	 * Opens the in-app editor. Its onShare goes through ShareDelegate to runShareTask, which posts
	 * through the API.
	 */
	private void shareByApi(ShareParams params) {
		Logger.d("SinaHelper", "shareByApi...");
		ShareEditActivity editActivity = new ShareEditActivity();
		editActivity.setShareParams(params);
		editActivity.setAuthorizeHelper(this);
		editActivity.setTitle("微博分享");
		editActivity.setResultListener(new ShareDelegate(this));
		editActivity.show(platform.getContext(), null, true);
	}

	/**
	 * A single connection object, so SsoServiceConnection unbinds the same instance that
	 * authInternal bound.
	 */
	ServiceConnection serviceConnection = new SsoServiceConnection(this);

	void runShareTask(Activity activity, ShareParams shareParams, boolean uploadImage) {
		new Thread(new WeiboShareTask(this, shareParams, uploadImage, activity)).start();
	}

	/**
	 * Each call starts a new thread, and the callback runs on that thread, not on the main thread.
	 */
	public void requestUserInfo(ResponseCallback callback) {
		new Thread(new UserInfoRequest(this, callback)).start();
	}

	private void fetchUserInfo() {
		requestUserInfo(new UserInfoCallback(this));
	}

	private void showLoginDialog() {
		// Results come through JGWebViewClient -> checkUrl, a cancel through getAuthorizeListener().
		WebLoginActivity loginActivity = new WebLoginActivity();
		loginActivity.setAuthorizeHelper(this);
		loginActivity.setWebViewClient(new JGWebViewClient(this));
		loginActivity.show(platform.getContext(), null, true);
	}
}
