/*
 * Connects the share SDK's platform layer to the WeChat app through explicit intents and to the
 * WeChat OAuth web API over HTTP. init stores the app id, secret and context, then broadcasts a
 * registration intent. For sharing, shareInternal checks that WeChat is installed, dispatchShare
 * picks a media object builder by share type and image source, and every builder ends in
 * sendMessage, which packs the message into a bundle with checksum extras and starts WeChat's
 * entry activity. For auth, authInternal starts the same activity with an auth request; WeChat's
 * reply comes back through handleLaunchIntent, which verifies the checksum and, on success,
 * exchanges the code for a token on a worker thread, optionally chaining into fetchUserInfo. init
 * must run before anything that reads context, appId or appSecret.
 */
package cn.jiguang.share.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.auth.AuthorizeHelper;
import cn.jiguang.share.android.helper.HttpManager;
import cn.jiguang.share.android.model.AccessTokenInfo;
import cn.jiguang.share.android.model.UserInfo;
import cn.jiguang.share.android.utils.DeviceInfo;
import cn.jiguang.share.android.utils.FileUtils;
import cn.jiguang.share.android.utils.Logger;
import cn.jiguang.share.wechat.response.AuthResp;
import cn.jiguang.share.wechat.response.BaseResp;
import cn.jiguang.share.wechat.response.MessageResp;
import cn.jiguang.share.wechat.media.AppExtendObject;
import cn.jiguang.share.wechat.media.EmojiObject;
import cn.jiguang.share.wechat.media.FileObject;
import cn.jiguang.share.wechat.media.ImageObject;
import cn.jiguang.share.wechat.media.MediaMessage;
import cn.jiguang.share.wechat.media.MusicObject;
import cn.jiguang.share.wechat.media.TextObject;
import cn.jiguang.share.wechat.media.VideoObject;
import cn.jiguang.share.wechat.media.WebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform, action and lock members used throughout come from AuthorizeHelper, and every
 * result is reported through platform's notify methods with the current action.
 */
public class WeChatHelper extends AuthorizeHelper {
	private static final String TAG = "WeChatHelper";
	private static WeChatHelper instance;
	private String appId;
	private Context context;
	private String appSecret;

	/**
	 * Lazily creates the one helper that holds the state set by init, so every caller sees the
	 * same appId, secret and context.
	 */
	public static WeChatHelper getInstance() {
		if (instance == null) {
			synchronized (lock) {
				instance = new WeChatHelper();
			}
		}
		return instance;
	}

	private WeChatHelper() {

	}

	/**
	 * The fields must be assigned before registerApp, which reads both context and appId. A second
	 * call overwrites them and broadcasts a new registration.
	 */
	public void init(Context context, String appId, String appSecret) {
		this.appId = appId;
		this.context = context;
		this.appSecret = appSecret;
		registerApp();
	}

	public void setPlatform(AbsPlatform platform) {
		this.platform = platform;
	}

	/**
	 * The HTTP GET runs on a new thread, so the platform callbacks fire on that thread, not the
	 * caller's. A body with an "openid" key counts as success; otherwise its errcode and errmsg
	 * are forwarded. A missing nickname, headimgurl or sex key throws JSONException and becomes
	 * GET_USRINFO_FAIL, as does an empty or null body.
	 */
	private void fetchUserInfo(final String access_token, final String openid) {
		new Thread() {
			@Override
			public void run() {
				String src = "https://api.weixin.qq.com/sns/userinfo?"
						+ "&access_token=" + access_token + "&openid=" + openid;
				src = HttpManager.httpGetWithUrl(src);
				Logger.d(TAG, "httpGetWithUrl:" + src);
				UserInfo userInfo;
				if (!TextUtils.isEmpty(src)) {
					userInfo = new UserInfo(src);
					try {
						JSONObject jobj = new JSONObject(src);
						if (jobj.has("openid")) {
							userInfo.setOpenid(jobj.getString("openid"));
							userInfo.setName(jobj.getString("nickname"));
							userInfo.setImageUrl(jobj.getString("headimgurl"));
							userInfo.setGender(jobj.getInt("sex"));
							platform.notifyComplete(action, userInfo);
						} else {
							platform.notifyError(action,
									jobj.getInt("errcode"),
									jobj.getString("errmsg"));
						}
					} catch (JSONException e) {
						Logger.e(TAG, "get userinfo error:" + e.toString());
						platform.notifyError(action, ErrorCodeEnum.GET_USRINFO_FAIL,
								"get userinfo error:" + src);
					}
				} else {
					platform.notifyError(action, ErrorCodeEnum.GET_USRINFO_FAIL,
							"get userinfo error");
				}
			}
		}.start();
	}

	/**
	 * Exchanges the authorization code from handleLaunchIntent for a token, using appId and
	 * appSecret, on its own thread. A non-empty access_token marks success; any other body is read
	 * as an error with errcode and errmsg.
	 */
	private void fetchAccessToken(final String code) {
		new Thread() {
			@Override
			public void run() {

				String src = "https://api.weixin.qq.com/sns/oauth2/access_token?"
						+ "&appid="
						+ appId
						+ "&secret="
						+ appSecret
						+ "&code="
						+ code + "&grant_type=authorization_code";
				src = HttpManager.httpGetWithUrl(src);
				// The response carries the access and refresh tokens, so only its presence is logged
				Logger.d(TAG, "httpGetWithUrl: response received=" + !TextUtils.isEmpty(src));
				AccessTokenInfo authInfoResp;
				String access_Token = "";
				String openid = "";
				String refresh_token = "";

				if (!TextUtils.isEmpty(src)) {
					try {
						JSONObject jobj = new JSONObject(src);
						// optString gives "" for a missing key, so this test never throws; the
						// getLong and getString calls below do throw when expires_in, openid or
						// refresh_token is absent, landing in the catch.
						if (!TextUtils.isEmpty(jobj.optString("access_token"))) {
							access_Token = jobj.getString("access_token");
							long expiresIn = jobj.getLong("expires_in");
							openid = jobj.getString("openid");
							refresh_token = jobj.getString("refresh_token");
							authInfoResp = new AccessTokenInfo(src);
							authInfoResp.setToken(access_Token);
							authInfoResp.setOpenid(openid);
							authInfoResp.setExpiresIn(expiresIn);
							authInfoResp.setRefeshToken(refresh_token);
							// Saved before branching, so the token is stored even if the follow-up
							// user-info request fails.
							saveAccessToken(authInfoResp);
							// action 8: the token was requested to fetch the user info
							if (action == Platform.ACTION_USER_INFOR) {
								fetchUserInfo(access_Token, openid);
							} else {
								platform.notifyComplete(action, authInfoResp);
							}
						} else {
							Logger.e(TAG, "get token fail:" + src);
							// An error body without errcode or errmsg also throws here and is
							// reported as COMMON_ERROR instead.
							int errcode = jobj.getInt("errcode");
							String errmsg = jobj.getString("errmsg");
							platform.notifyError(action, errcode, errmsg);
						}
					} catch (JSONException e) {
						Logger.e(TAG, "get token fail:" + e.toString());
						platform.notifyError(action, ErrorCodeEnum.COMMON_ERROR,
								"parse info error:" + src);
					}
				} else {
					platform.notifyError(action, ErrorCodeEnum.GET_USRINFO_FAIL,
							"get userinfo error");
				}
			}
		}.start();
	}

	/**
	 * Runs on the activity WeChat started when it replies. The package name and checksum are
	 * verified before the command type is read. Type 1 is an auth reply and type 2 a message
	 * reply; a successful auth reply returns early into the token exchange, so handleResponse only
	 * sees failed auth replies, message replies and unknown types.
	 */
	public void handleLaunchIntent(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null) {
			platform.notifyError(action, ErrorCodeEnum.COMMON_ERROR,
					"intent is null");
			return;
		}

		Bundle bundle = intent.getExtras();

		Set<String> sets = bundle.keySet();
		for (String s : sets) {
			Logger.d(TAG, "Bundle Content\uff1aKey=" + s + ", content="
					+ bundle.get(s));
		}

		String token = intent.getStringExtra("wx_token_key");

		// check the message checksum
		String content = intent.getStringExtra("_mmessage_content");
		int sdkVer = intent.getIntExtra("_mmessage_sdkVersion", 0);
		String packageName = intent.getStringExtra("_mmessage_appPackage");
		Logger.d(TAG, "token:" + token);
		Logger.d(TAG, "_mmessage_content:" + content);
		Logger.d(TAG, "_mmessage_sdkVersion:" + sdkVer);
		Logger.d(TAG, "_mmessage_appPackage:" + packageName);
		if (TextUtils.isEmpty(packageName)) {
			Logger.e(TAG, "invalid argument");
			platform.notifyError(action, ErrorCodeEnum.COMMON_ERROR,
					"invalid argument");
			return;
		}

		// The expected checksum is rebuilt from the same three extras the reply carries and
		// compared with the one it sent; a missing checksum extra fails the check.
		if (!checkSumMatches(intent.getByteArrayExtra("_mmessage_checksum"),
				buildChecksum(content, sdkVer, packageName))) {
			Logger.e(TAG, "checksum fail");
			platform.notifyError(action, ErrorCodeEnum.COMMON_ERROR, "checksum fail");
			return;
		}

		int type = intent.getIntExtra("_wxapi_command_type", 0);
		Logger.d(TAG, "_wxapi_command_type:" + type);
		BaseResp resp = null;
		// Any other type leaves resp null, and handleResponse then reports nothing.
		switch (type) {
		case 1:
			resp = new AuthResp(bundle);
			if (resp.errCode == 0) {
				fetchAccessToken(((AuthResp) resp).code);
				return;
			}
			break;
		case 2:
			resp = new MessageResp(bundle);
			break;
		}
		handleResponse(resp);
	}

	/**
	 * Maps the reply's errCode: 0 completes with the response's result, -2 cancels, and any other
	 * value is an error carrying errCode and errStr. A null response is ignored.
	 */
	private void handleResponse(BaseResp resp) {
		if (resp != null) {
			Logger.d(TAG, "response:" + resp);
			switch (resp.errCode) {
			case 0:
				platform.notifyComplete(action, resp.getResult());
				break;
			case -2:
				platform.notifyCancel(action);
				break;
			default:
				platform.notifyError(action, resp.errCode, resp.errStr);
				break;
			}
		}
	}

	/**
	 * Returns false when the package lookup throws, including when WeChat is not installed;
	 * otherwise the version code is logged and the signatures are compared.
	 */
	public boolean isWechatInstalled() {
		// WeChat counts as installed only if it is signed with Tencent's certificate.
		PackageInfo packageInfo;
		try {
			PackageManager manager = context.getPackageManager();
			packageInfo = manager.getPackageInfo("com.tencent.mm",
					PackageManager.GET_SIGNATURES);
		} catch (Throwable e) {
			return false;
		}

		int version = packageInfo.versionCode;
		Logger.d(TAG, "wechat version:" + version);
		int size = packageInfo.signatures.length;
		String signature = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
		// One matching signature is enough; an empty signature array gives false.
		for (int i = 0; i < size; ++i) {
			if (signature.equals(packageInfo.signatures[i].toCharsString())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The broadcast only reaches receivers holding the MM_MESSAGE permission. The checksum is
	 * built over exactly the content, SDK version and package name placed in the extras, so the
	 * receiver can recompute it. The method returns true on every path, and init does not read the
	 * result.
	 */
	private boolean registerApp() {
		Intent intent = new Intent(
				"com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER");
		String packageName = context.getPackageName();
		intent.putExtra("_mmessage_sdkVersion", 587268097);
		intent.putExtra("_mmessage_appPackage", packageName);
		intent.putExtra("_mmessage_content", "weixin://registerapp?appid="
				+ appId);
		intent.putExtra(
				"_mmessage_checksum",
				buildChecksum("weixin://registerapp?appid=" + appId,
						587268097, packageName));
		context.sendBroadcast(intent, "com.tencent.mm.permission.MM_MESSAGE");
		return true;
	}

	private static byte[] buildChecksum(String content, int sdkVer,
			String packageName) {
		StringBuffer sb = new StringBuffer();
		if (content != null) {
			sb.append(content);
		}
		sb.append(sdkVer);
		sb.append(packageName);
		sb.append("mMcShCsTr");
		return md5Hex(sb.toString().substring(1, 9).getBytes()).getBytes();
	}

	/**
	 * Both arrays must be non-null, non-empty and the same length; the loop stops at the first
	 * differing byte.
	 */
	private boolean checkSumMatches(byte[] targetCheckSum, byte[] buildCheckSum) {
		if (targetCheckSum == null || targetCheckSum.length == 0
				|| buildCheckSum == null || buildCheckSum.length == 0) {
			Logger.e(TAG, "checkSumConsistent fail, invalid arguments");
			return false;
		}

		if (targetCheckSum.length != buildCheckSum.length) {
			Logger.e(TAG, "checkSumConsistent fail, length is different");
			return false;
		} else {
			for (int i = 0; i < targetCheckSum.length; ++i) {
				if (targetCheckSum[i] != buildCheckSum[i]) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Each digest byte becomes two lowercase hex digits, high nibble first. The byte is
	 * sign-extended into an int, but masking after the shift still picks the right nibble: byte
	 * 0xA5 gives b = -91, (b >>> 4) & 0xf = 10 and b & 0xf = 5, so "a5". MD5's 16 bytes give 32
	 * characters; any exception gives null.
	 */
	private static final String md5Hex(byte[] data) {
		final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(data);
			byte[] digest = md5.digest();
			int length;
			int i=0;
			char[] chars = new char[(length=digest.length) * 2];
			for (int j = 0; j < length; j++) {
				int b = digest[j];
				chars[i++] = DIGITS[(b >>> 4) & 0xf];
				chars[i++] = DIGITS[b & 0xf];
			}
			return new String(chars);
		} catch (Exception e) {
			return null;
		}
	}

	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {

	}

	public void checkUrl(Activity activity, String url) {

	}

	public String getAuthorizeUrl() {
		return null;
	}

	public String getRedirectUri() {
		return null;
	}

	@Override
	public void onAuthSuccess(Bundle values) {

	}

	@Override
	public void onAuthError(int error, Throwable errMsg) {

	}

	@Override
	public void onAuthCancle() {

	}

	/**
	 * Installation is checked first. Any Throwable from dispatchShare, such as the
	 * FileNotFoundException from shareFile or an IOException from bitmap compression, is reported
	 * as SHARE_FAIL with its message.
	 */
	@Override
	protected void shareInternal(ShareParams shareParams) {
		if (!isWechatInstalled()) {
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL,
					"not found wexin app");
			return;
		}

		Logger.d(TAG,
				"will share to:" + platform.getName() + ",sharetype:"
						+ shareParams.getShareType());
		try {
			dispatchShare(shareParams);
		} catch (Throwable e) {
			Logger.w(TAG,
					"shareInternal (parseMeidaObject) error:" + e.getMessage());
			e.printStackTrace();
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL,
					"shareInternal (parseMeidaObject) error:" + e.getMessage());
			return;
		}
	}

	/**
	 * Sends command type 1 with the requested scope, a fixed state string and a millisecond
	 * timestamp as the transaction to WeChat's stub entry activity. The checksum uses the
	 * platform's vcode as SDK version, the same value put in the _mmessage_sdkVersion extra. The
	 * reply comes back through handleLaunchIntent.
	 */
	@Override
	protected void authInternal(String scope) {

		if (!isWechatInstalled()) {
			platform.notifyError(Platform.ACTION_AUTHORIZING, ErrorCodeEnum.AUTH_FAIL,
					"not found wexin app");
			return;
		}
		Logger.d(TAG, "authInternal:" + scope);
		int pluginVersion = platform.getVcode();
		String packageName = platform.getContext().getPackageName();
		String content = "weixin://sendreq?appid=" + appId;
		String className = "WXEntryActivity";
		String stubPackage = null;
		String wechatPackage = "com.tencent.mm";

		Intent intent = null;
		stubPackage = wechatPackage + ".plugin.base.stub";

		intent = new Intent();
		intent.setClassName(wechatPackage,
				stubPackage + "." + className);
		String transaction = System.currentTimeMillis() + "";

		Bundle bundle = new Bundle();
		bundle.putInt("_wxapi_command_type", 1);
		bundle.putString("_wxapi_basereq_transaction", transaction);
		bundle.putString("_wxapi_sendauth_req_scope", scope);
		bundle.putString("_wxapi_sendauth_req_state", "jshare_wechat_auth");

		intent.putExtras(bundle);
		intent.putExtra("_mmessage_sdkVersion", pluginVersion);
		intent.putExtra("_mmessage_appPackage",
				packageName);
		intent.putExtra("_mmessage_content",
				content);
		intent.putExtra(
				"_mmessage_checksum",
				buildChecksum(content,
						pluginVersion,
						packageName));
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
		// platform.getContext(), which need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		platform.getContext().startActivity(intent);
	}

	/**
	 * With a valid stored auth, user info is fetched directly with the stored token and user id.
	 * Otherwise auth starts with scope "snsapi_userinfo", and fetchAccessToken later chains into
	 * fetchUserInfo when the action is the user-info action.
	 */
	@Override
	protected void getUserInfoInternal() {
		if (platform.isAuthValid()) {
			fetchUserInfo(platform.getDb().getToken(), platform.getDb()
					.getUserId());
		} else {
			authInternal("snsapi_userinfo");
		}
	}

	/**
	 * Checks run in order, and the first failure reports its own error code and returns false.
	 * Share types 1 to 8 are accepted except 6, so 0, 6 and 9 are rejected. An image or file path,
	 * when given, must exist and be at most 10 * 1024 * 1024 = 10,485,760 bytes; a file of exactly
	 * that size passes.
	 */
	@Override
	protected boolean checkShareParams(ShareParams shareParams) {
		if (TextUtils.isEmpty(appId)) {
			Logger.ee(TAG,
					"missing appId, please check JGShareSDK.xml and try again.");
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_APPID);
			return false;
		}
		if (TextUtils.isEmpty(appSecret)) {
			Logger.ee(TAG,
					"missing appSecret, please check JGShareSDK.xml and try again.");
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_APPSECRET);
			return false;
		}
		if (shareParams == null) {
			Logger.ee(TAG, "shareparams is null");
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_SHARE_PARAMS);
			return false;
		}
		int shareType = shareParams.getShareType();
		if (shareType <= 0 || shareType > 8 || shareType == 6) {
			Logger.ee(TAG, platform.getName() + " not support share this type:"
					+ shareParams.getShareType());
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.INVALID_MEDIATYPE);
			return false;
		}

		String imagePath = shareParams.getImagePath();
		String filePath = shareParams.getFilePath();

		if (!TextUtils.isEmpty(imagePath)) {
			File imgFile = new File(imagePath);
			if (!imgFile.exists()) {
				Logger.ee(TAG, "This imageFile not exist");
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.FILE_NOT_EXIST);
				return false;
			}
			if (imgFile.exists() && imgFile.length() > 10 * 1024 * 1024) {
				Logger.ee(TAG,
						"This imageFile size is too long, the limit of url is 10M!");
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.PIC_SIZE_OUT_LIMIT);
				return false;
			}
		}
		if (!TextUtils.isEmpty(filePath)) {
			File imgFile = new File(filePath);
			if (!imgFile.exists()) {
				Logger.ee(TAG, "This imageFile not exist");
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.FILE_NOT_EXIST);
				return false;
			}
			if (imgFile.exists() && imgFile.length() > 10 * 1024 * 1024) {
				Logger.ee(TAG,
						"This file size is too long, the limit of url is 10M!");
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.FILE_SIZE_OUT_LIMIT);
				return false;
			}
		}

		return true;
	}

	/**
	 * For each type the choice is the same: an existing path first, then a live bitmap, then an
	 * empty path. For type 8 the file path decides; for SHARE_APPS and type 7 the image path
	 * decides while filePath is passed on as the content.
	 */
	private void dispatchShare(ShareParams shareParams) throws IOException {
		int shareType = shareParams.getShareType();
		String text = shareParams.getText();
		String imagePath = shareParams.getImagePath();
		String imageUrl = shareParams.getImageUrl();
		Bitmap imageBitmap = shareParams.getImageData();
		String extInfo = shareParams.getExtInfo();
		String musicUrl = shareParams.getMusicUrl();
		String url = shareParams.getUrl();
		String filePath = shareParams.getFilePath();

		switch (shareType) {
		case Platform.SHARE_TEXT:
			shareTextMessage(text, shareParams);
			break;
		case Platform.SHARE_IMAGE:
			if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				shareImageFromPath(imagePath, shareParams);
			} else if (imageBitmap != null && !imageBitmap.isRecycled()) {
				shareImageBitmap(imageBitmap, shareParams);
			} else {
				// With neither image source, "" is passed on, so whether an image-less share is
				// rejected is left to the media object's checkArgs in sendMessage.
				shareImageFromPath("", shareParams);
			}
			break;
		case Platform.SHARE_WEBPAGE:
			if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				shareWebpage(imagePath, url, shareParams);
			} else if (imageBitmap != null && !imageBitmap.isRecycled()) {
				shareWebpageBitmap(imageBitmap, url, shareParams);
			} else {
				shareWebpage("", url, shareParams); // 分享无图网页消息
			}
			break;
		case Platform.SHARE_MUSIC:
			if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				shareMusic(imagePath, musicUrl, url, shareParams);
			} else if (imageBitmap != null && !imageBitmap.isRecycled()) {
				shareMusicBitmap(imageBitmap, musicUrl, url, shareParams);
			} else {
				shareMusic("", musicUrl, url, shareParams); // 分享无图音乐消息
			}
			break;
		case Platform.SHARE_VIDEO:
			if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				shareVideo(imagePath, url, shareParams);
			} else if (imageBitmap != null && !imageBitmap.isRecycled()) {
				shareVideoBitmap(imageBitmap, url, shareParams);
			} else {
				shareVideo("", url, shareParams); // 分享无图视频消息
			}
			break;
		case Platform.SHARE_APPS:
			if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				shareAppExtend(filePath, extInfo, imagePath, shareParams);
			} else if (imageBitmap != null && !imageBitmap.isRecycled()) {
				shareAppExtendBitmap(filePath, extInfo, imageBitmap, shareParams);
			} else {
				shareAppExtend(filePath, extInfo, "", shareParams);
			}
			break;
		case 7:
			if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				shareEmoji(filePath, imagePath, shareParams);
			} else if (imageBitmap != null && !imageBitmap.isRecycled()) {
				shareEmojiBitmap(filePath, imageBitmap, shareParams);
			} else {
				shareEmoji(filePath, "", shareParams);
			}
			break;
		case 8:
			if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
				shareFile(filePath, shareParams);
			} else if (imageBitmap != null && !imageBitmap.isRecycled()) {
				shareFileBitmap(imageBitmap, shareParams);
			} else {
				shareFile("", shareParams);
			}
			break;
		default:
			platform.notifyError(action, ErrorCodeEnum.SHARE_FAIL,
					"parse sharetype error:" + shareParams.getShareType());
			break;
		}

	}

	/**
	 * Paths outside /data are passed through as they are. Fallback reads are capped at 524288
	 * bytes, which is 512 KiB.
	 */
	private void shareImageFromPath(String imagePath, ShareParams shareParams) {
		ImageObject mediaObject = new ImageObject();
		if (imagePath.startsWith("/data")) {
			// Files under /data are copied to the SD cache; if that fails, their bytes are read instead
			if (DeviceInfo.getInstance().getSdcardState()) {
				File file = new File(imagePath);
				File mediafile = new File(FileUtils.getSdCachePath(),
						file.getName());
				FileUtils.copyFile(imagePath,
						FileUtils.getSdCachePath(), file.getName());
				// The copy's outcome is judged only by whether the target file exists afterwards.
				if (mediafile.exists()) {
					mediaObject.imagePath = mediafile.getAbsolutePath();
				} else {
					mediaObject.imageData = ImageUtils.readImageBytes(
							imagePath, 524288L);
				}
			} else {
				mediaObject.imageData = ImageUtils.readImageBytes(imagePath,
						524288L);
			}
		} else {
			mediaObject.imagePath = imagePath;
		}

		// The thumbnail is made from the original path even when a cached copy is shared.
		byte[] thumbByteArray = ImageUtils.createThumbnail(imagePath);

		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	/**
	 * PNG is lossless, so the quality value 100 has no effect. The full image goes in as bytes,
	 * while the thumbnail is compressed against a 32768-byte (32 KiB) cap.
	 */
	private void shareImageBitmap(Bitmap imageBitmap, ShareParams shareParams) throws IOException {
		ImageObject mediaObject = new ImageObject();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		baos.flush();
		baos.close();
		mediaObject.imageData = baos.toByteArray();

		byte[] thumbByteArray = ImageUtils.compressBitmap(imageBitmap,
				32768L);

		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	/**
	 * Text shares carry no thumbnail; sendMessage receives null for thumbData.
	 */
	private void shareTextMessage(String text, ShareParams shareParams) {
		TextObject mediaObject = new TextObject();
		mediaObject.text = text;
		sendMessage(mediaObject, shareParams, null);

	}

	private void shareWebpage(String imageThumbPath, String url,
			ShareParams shareParams) {
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.url = url;
		byte[] thumbByteArray = ImageUtils.createThumbnail(imageThumbPath);
		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	/**
	 * The one-argument compressBitmap is used here, without the 32768 cap given in the image and
	 * emoji paths.
	 */
	private void shareWebpageBitmap(Bitmap bitmap, String url,
			ShareParams shareParams) {
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.url = url;
		byte[] thumbByteArray = ImageUtils.compressBitmap(bitmap);
		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	private void shareMusic(String imageThumbPath, String musicUrl, String url,
			ShareParams shareParams) {
		MusicObject mediaObject = new MusicObject();
		mediaObject.url = url;
		mediaObject.musicUrl = musicUrl;
		byte[] thumbByteArray = ImageUtils.createThumbnail(imageThumbPath);
		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	private void shareMusicBitmap(Bitmap bitmap, String musicUrl, String url,
			ShareParams shareParams) {
		MusicObject mediaObject = new MusicObject();
		mediaObject.url = url;
		mediaObject.musicUrl = musicUrl;
		byte[] thumbByteArray = ImageUtils.compressBitmap(bitmap);
		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	private void shareVideo(String imageThumbPath, String url,
			ShareParams shareParams) {
		VideoObject mediaObject = new VideoObject();
		mediaObject.url = url;
		byte[] thumbByteArray = ImageUtils.createThumbnail(imageThumbPath);

		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	private void shareVideoBitmap(Bitmap bitmap, String url,
			ShareParams shareParams) {
		VideoObject mediaObject = new VideoObject();
		mediaObject.url = url;
		byte[] thumbByteArray = ImageUtils.compressBitmap(bitmap);

		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	/**
	 * Follows the same /data copy pattern as images, but the fallback reads call readImageBytes
	 * without a size cap. The thumbnail comes from the separate image path.
	 */
	private void shareEmoji(String emojiPath, String imageThumbPath,
			ShareParams shareParams) {

		EmojiObject mediaObject = new EmojiObject();
		if (emojiPath.startsWith("/data")) {
			// Files under /data are copied to the SD cache; if that fails, their bytes are read instead
			if (DeviceInfo.getInstance().getSdcardState()) {
				File file = new File(emojiPath);
				File cacheFile = new File(FileUtils.getSdCachePath(),
						file.getName());
				FileUtils.copyFile(emojiPath,
						FileUtils.getSdCachePath(), file.getName());
				if (cacheFile.exists()) {
					mediaObject.emojiPath = cacheFile.getAbsolutePath();
				} else {
					mediaObject.emojiData = ImageUtils
							.readImageBytes(emojiPath);
				}
			} else {
				mediaObject.emojiData = ImageUtils.readImageBytes(emojiPath);
			}
		} else {
			mediaObject.emojiPath = emojiPath;
		}

		byte[] thumbByteArray = ImageUtils.createThumbnail(imageThumbPath);
		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	/**
	 * The emoji path is used as given, with no /data handling; the bitmap serves only as the
	 * thumbnail.
	 */
	private void shareEmojiBitmap(String emojiPath, Bitmap imageBitmap,
			ShareParams shareParams) {
		EmojiObject mediaObject = new EmojiObject();
		mediaObject.emojiPath = emojiPath;
		byte[] thumbByteArray = ImageUtils.compressBitmap(imageBitmap,
				32768L);
		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	/**
	 * The file path follows the /data copy pattern, and extInfo is attached whichever way the file
	 * is carried. No thumbnail is sent.
	 */
	private void shareAppExtend(String filePath, String extInfo,
			String imageThumbPath, ShareParams shareParams) {
		AppExtendObject mediaObject = new AppExtendObject();
		if (filePath.startsWith("/data")) {
			// Files under /data are copied to the SD cache; if that fails, their bytes are read instead
			if (DeviceInfo.getInstance().getSdcardState()) {
				File file = new File(filePath);
				File cacheFile = new File(FileUtils.getSdCachePath(),
						file.getName());
				FileUtils.copyFile(filePath,
						FileUtils.getSdCachePath(), file.getName());
				if (cacheFile.exists()) {
					mediaObject.filePath = cacheFile.getAbsolutePath();
				} else {
					mediaObject.fileData = ImageUtils.readImageBytes(filePath);
				}
			} else {
				mediaObject.fileData = ImageUtils.readImageBytes(filePath);
			}
		} else {
			mediaObject.filePath = filePath;
		}
		mediaObject.extInfo = extInfo;
		sendMessage(mediaObject, shareParams, null);
	}

	private void shareAppExtendBitmap(String filePath, String extInfo,
			Bitmap imageBitmap, ShareParams shareParams) {
		AppExtendObject mediaObject = new AppExtendObject();
		mediaObject.filePath = filePath;
		mediaObject.extInfo = extInfo;
		sendMessage(mediaObject, shareParams, null);
	}

	/**
	 * Unlike the other builders, a partial copy is an error: the cached file must exist and match
	 * the source's length, or FileNotFoundException reaches shareInternal's catch. Without
	 * external storage, at most 524288 bytes are read.
	 */
	private void shareFile(String filePath, ShareParams shareParams) throws FileNotFoundException {
		FileObject mediaObject = new FileObject();
		if (filePath.startsWith("/data")) {
			// Files under /data must be copied completely to the SD cache
			if (DeviceInfo.getInstance().getSdcardState()) {
				File file = new File(filePath);
				File mediafile = new File(FileUtils.getSdCachePath(),
						file.getName());
				FileUtils.copyFile(filePath, mediafile.getParentFile()
						.getAbsolutePath(), mediafile.getName());
				// For example, a 2,000,000-byte source whose copy has only 1,048,576 bytes throws.
				if (mediafile.exists() && mediafile.length() == file.length()) {
					mediaObject.filePath = mediafile.getAbsolutePath();
				} else {
					throw new FileNotFoundException(
							mediafile.getAbsolutePath());
				}
			} else {
				mediaObject.fileData = ImageUtils.readImageBytes(filePath,
						524288L);
			}
		} else {
			mediaObject.filePath = filePath;
		}
		byte[] thumbByteArray = ImageUtils.createThumbnail(filePath);
		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	/**
	 * The bitmap is shared as PNG file data and also compressed as the thumbnail.
	 */
	private void shareFileBitmap(Bitmap imageBitmap, ShareParams shareParams) throws IOException {
		FileObject mediaObject = new FileObject();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		baos.flush();
		baos.close();
		mediaObject.fileData = baos.toByteArray();

		byte[] thumbByteArray = ImageUtils.compressBitmap(imageBitmap);
		sendMessage(mediaObject, shareParams, thumbByteArray);
	}

	/**
	 * Validation runs in two stages, the media object's checkArgs and then the whole message's,
	 * and the first failure reports its code without starting WeChat. The bundle then gets a
	 * millisecond transaction, the scene from shareParams and command type 2, the counterpart of
	 * type 2 in handleLaunchIntent. This method uses the context from init, while authInternal
	 * uses platform.getContext().
	 */
	private void sendMessage(MediaMessage.MediaObject mediaObject, ShareParams shareParams,
			byte[] thumbData) {

		ErrorCodeEnum errorCode = mediaObject.checkArgs();
		if (errorCode != ErrorCodeEnum.OK) {
			platform.notifyError(action, errorCode);
			return;
		}

		MediaMessage msg = new MediaMessage(mediaObject);
		msg.description = shareParams.getText();
		msg.title = shareParams.getTitle();
		msg.sdkVer = platform.getVcode();
		msg.thumbData = thumbData;
		ErrorCodeEnum errcode = msg.checkArgs();
		if (errcode != ErrorCodeEnum.OK) {
			platform.notifyError(action, errcode);
			return;
		}

		Bundle data = MessageBundleHelper.toBundle(msg);
		String content = "weixin://sendreq?appid=" + appId;
		String className = "WXEntryActivity";
		String stubPackage = null;
		String wechatPackage = "com.tencent.mm";

		Intent intent = null;
		stubPackage = wechatPackage + ".plugin.base.stub";

		intent = new Intent();
		intent.setClassName(wechatPackage,
				stubPackage + "." + className);
		data.putString("_wxapi_basereq_transaction",
				String.valueOf(System.currentTimeMillis()));
		data.putInt("_wxapi_sendmessagetowx_req_scene", shareParams.getScence());
		data.putInt("_wxapi_command_type", 2);
		intent.putExtras(data);

		String packageName = context.getPackageName();
		intent.putExtra("_mmessage_sdkVersion", platform.getVcode());
		intent.putExtra("_mmessage_appPackage", packageName);
		intent.putExtra("_mmessage_content", content);

		// The checksum must cover the same content string, version and package name as the three
		// extras above, because the receiver rebuilds it from those extras.
		intent.putExtra(
				"_mmessage_checksum",
				buildChecksum(content, platform.getVcode(),
						packageName));

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		context.startActivity(intent);
	}

	/**
	 * Writes the SDK version, title, description and thumbnail under _wxobject_ keys. Then it adds
	 * an identifier made from the media object's type and lets the object write its own fields;
	 * with a null media object only the common fields are present.
	 */
	public static class MessageBundleHelper {
		public static Bundle toBundle(MediaMessage msg) {
			Bundle data = new Bundle();
			data.putInt("_wxobject_sdkVer", msg.sdkVer);
			data.putString("_wxobject_title", msg.title);
			data.putString("_wxobject_description", msg.description);
			data.putByteArray("_wxobject_thumbdata", msg.thumbData);

			if (msg.mediaObject != null) {
				data.putString("_wxobject_identifier_",
						"com.tencent.mm.sdk.openapi."
								+ msg.mediaObject.getType());
				msg.mediaObject.writeToBundle(data);
			}
			return data;
		}
	}
}
