/*
 * Drives WeChat authorization, user info and sharing by talking to the WeChat app through intents,
 * using the platform and action fields inherited from AuthorizeHelper. init must run first: it
 * stores the context, app id and secret and broadcasts the app registration. For a share,
 * checkShareParams validates the params, dispatchShare picks a media object and thumbnail by share
 * type, and sendMessage wraps them through RequestBundler and starts WeChat's entry activity;
 * authInternal starts the same activity with an auth request. WeChat's answer comes back through
 * handleResponse, which checks its checksum and then either starts TokenTask with an auth code or
 * reports the share result. TokenTask and UserInfoTask report back through getPlatform and
 * getAction.
 */
package cn.jiguang.share.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.auth.AuthorizeHelper;
import cn.jiguang.share.android.utils.DeviceInfo;
import cn.jiguang.share.android.utils.FileUtils;
import cn.jiguang.share.android.utils.Logger;
import cn.jiguang.share.wechat.response.AuthResponse;
import cn.jiguang.share.wechat.response.BaseResponse;
import cn.jiguang.share.wechat.response.ShareResponse;
import cn.jiguang.share.wechat.message.AppDataObject;
import cn.jiguang.share.wechat.message.EmojiObject;
import cn.jiguang.share.wechat.message.FileObject;
import cn.jiguang.share.wechat.message.ImageObject;
import cn.jiguang.share.wechat.message.MediaObject;
import cn.jiguang.share.wechat.message.MiniProgramObject;
import cn.jiguang.share.wechat.message.MusicObject;
import cn.jiguang.share.wechat.message.SendMessageRequest;
import cn.jiguang.share.wechat.message.TextObject;
import cn.jiguang.share.wechat.message.VideoObject;
import cn.jiguang.share.wechat.message.WebPageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Set;

public class WeChatHelper extends AuthorizeHelper {

    private static WeChatHelper instance = null;
    private Context context;
    private WeChatHelper()
    {
    }

    /**
     * Creates the single instance on the first call; lock is inherited from AuthorizeHelper.
     */
    public static WeChatHelper getInstance() {
        if (instance == null) {
            synchronized (lock) {
                   instance = new WeChatHelper();
            }
        }
        return instance;
    }
    /**
     * Package-private so that TokenTask can read the id and the secret when it builds the
     * access_token URL.
     */
    String appId;
    String appSecret;
    
    /**
     * context and appId are assigned before registerApp, which reads both.
     */
    public void init(Context context,String appId,String appSecret) {
        this.appId=appId;
        this.context = context;
        this.appSecret=appSecret;
        registerApp();
    }

    public void setPlatform(AbsPlatform platform) {
        this.platform=platform;
    }

    /**
     * The web-flow hooks from here to onAuthCancle do nothing or return null; authorization runs
     * through the WeChat app and handleResponse instead.
     */
    @Override
    public void checkUrl(Activity activity, String url) {

    }

    @Override
    public String getAuthorizeUrl() {
        return null;
    }

    @Override
    public String getRedirectUri() {
        return null;
    }

    @Override
    public void onAuthSuccess(Bundle values) {
        
    }

    @Override
    public void onAuthError(int errorCode, Throwable throwable) {

    }

    @Override
    public void onAuthCancle() {

    }

    /**
     * Each call starts a new thread, and the result reaches the platform from that thread.
     */
    private void requestUserInfo(String token,String openid) {
        new UserInfoTask(this,token,openid).start();
    }

    private void requestToken(String code) {
        new TokenTask(this,code).start();

    }

    /**
     * 处理微信返回给第三方应用的响应
     *
     * @param activity
     */
    public void handleResponse(Activity activity) {
        // With no platform there is nowhere to report to, so the response is only logged and
        // dropped.
        if (null == platform) {
            Logger.ee("WeChatHelper", "handleResponse  null == platform");
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            platform.notifyError(action,ErrorCodeEnum.COMMON_ERROR,"intent is null");
            return;
        }
        Bundle extras = intent.getExtras();
        // Logs every extra of the incoming intent by key.
        Set<String> keys=extras.keySet();
        for (String key : keys) {
            Logger.d("WeChatHelper","Bundle Content："+"Key="+key+", content="+extras.get(key));
        }

        String token = intent.getStringExtra("wx_token_key");
        String mmessage_content=intent.getStringExtra("_mmessage_content");
        int mmessage_sdkVersion=intent.getIntExtra("_mmessage_sdkVersion",0);
        String mmessage_packageName=intent.getStringExtra("_mmessage_appPackage");
        Logger.d("WeChatHelper", "token:" + token);
        Logger.d("WeChatHelper", "_mmessage_content:" + mmessage_content);
        Logger.d("WeChatHelper", "_mmessage_sdkVersion:" + mmessage_sdkVersion);
        Logger.d("WeChatHelper", "_mmessage_appPackage:" + mmessage_packageName);


        // The app package is one of the checksum inputs, so a missing one is rejected before the
        // check.
        if(TextUtils.isEmpty(mmessage_packageName)){
            Logger.e("WeChatHelper","invalid argument");
            platform.notifyError(action, ErrorCodeEnum.COMMON_ERROR,"invalid argument");
            return;
        }

        // Recomputes the checksum from the received content, version and package and compares it
        // byte for byte with the one that came in _mmessage_checksum.
        if(!verifyChecksum(intent.getByteArrayExtra("_mmessage_checksum"), buildChecksum(mmessage_content, mmessage_sdkVersion, mmessage_packageName))){
            Logger.e("WeChatHelper","checksum fail");
            platform.notifyError(action, ErrorCodeEnum.COMMON_ERROR,"checksum fail");
            return;
        }


        // 1 is handled as an auth response and 2 as a share response, matching the command types
        // written by authInternal and sendMessage.
        int commandType=intent.getIntExtra("_wxapi_command_type",0);
        Logger.d("WeChatHelper", "_wxapi_command_type:" + commandType);

        BaseResponse resp = null;
        switch (commandType){
            case 1:
                resp = new AuthResponse(extras);
                // A successful auth reports nothing here; TokenTask reports once the code is
                // exchanged. A failed auth goes on to notifyResponse.
                if (resp.errCode==0) {
                    requestToken(((AuthResponse) resp).code);
                    return;
                }
                break;
            case 2:
                resp = new ShareResponse(extras);
                break;
            // Any other command type leaves resp null, and notifyResponse then reports nothing.
            default:
                break;
        }
        notifyResponse(resp);
    }


    /**
     * Error code 0 reports completion with the response data, -2 a cancel, and any other code an
     * error carrying errMsg; a null response reports nothing.
     */
    private void notifyResponse(BaseResponse resp){
        if (resp!=null) {
            Logger.d("WeChatHelper", "response:" + resp);
            int ecode = resp.errCode;
            switch (ecode) {
                case 0:
                    platform.notifyComplete(action, resp.getData());
                    break;
                case -2:
                    platform.notifyCancel(action);
                    break;
                default:
                    platform.notifyError(action, ecode,resp.errMsg);
                    break;
            }
        }
    }
    /**
     * Returns true only when the package is found and one of its signing certificates, as a char
     * string, equals the fixed certificate below; any lookup failure gives false.
     */
    public boolean isWeChatInstalled() {
        PackageInfo paInfo = null;
        try {
            paInfo = context.getPackageManager()
                    .getPackageInfo("com.tencent.mm", PackageManager.GET_SIGNATURES);
        } catch (Throwable e) {
            return false;
        }
        //版本信息
        Logger.d("WeChatHelper", "wechat version:" + paInfo.versionCode);
        //签名信息
        int size = paInfo.signatures.length;
        for (int i = 0; i < size; i++) {
            // Compares the whole hex text of each signature with this built-in certificate string.
            if ("308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
                    .equals(paInfo.signatures[i].toCharsString())) {
                return true;
            }
        }

        return false;

    }


    /**
     * Reads WeChat's SDK build number from its shared-pref provider first and from the app's
     * metadata when that gives 0. A failure leaves 0, so the check returns false; any value below
     * the fixed threshold also returns false.
     */
    public boolean isSdkSupported() {
        int build = 0;
        try {
            build = getPrefInt("_build_info_sdk_int_",0);
            if (build==0) {
                build=context.getPackageManager().getApplicationInfo("com.tencent.mm", PackageManager.GET_META_DATA).metaData.getInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION",0);
            }
        } catch (Throwable e) {
            Logger.ee("WeChatHelper","isMiniProgramVaild:",e);
        }
        if(build < 620756993){
            return false;
        }else{
            return true;
        }

    }


    /**
     * Anything that is not an Integer, null included, gives defValue.
     */
    public int getPrefInt(String key,int defValue) {
        Object value=queryPrefValue(key);
        if (value == null ||!(value instanceof Integer)) {
            return defValue;
        }

        return (Integer)value;
    }


    /**
     * Queries WeChat's sharedpref content provider for the row whose key column equals key, and
     * parses the value column of the first row with Integer.valueOf. No cursor, no row, or a value
     * that fails to parse gives null; the type column is only logged.
     */
    private Object queryPrefValue(String key) {
        String authority = "com.tencent.mm.sdk.plugin.provider";
        Uri uri = Uri.parse("content://" + authority + "/sharedpref");
        final String KEY = "key";
        final String TYPE = "type";
        final String VALUE = "value";

        String selection = KEY + " = ?";
        String[] selectionArgs = new String[] { key };
        String[] projection = new String[] { "_id", KEY, TYPE, VALUE };
        Cursor c = null;
        Object ret = null;
        try {
            c = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (c == null) {
                return null;
            }

            int typeIndex = c.getColumnIndex(TYPE);
            int valueIndex = c.getColumnIndex(VALUE);
            if (c.moveToFirst()) {
                String value = c.getString(valueIndex);
                int type = c.getInt(typeIndex);
               Logger.d("WeChatHelper", "type:" + type);
               Logger.d("WeChatHelper", "value:" + value);
                ret = Integer.valueOf(value);
            }
            c.close();
        } catch (Throwable e) {
            Logger.e("WeChatHelper", "getValue exception:",e);
        }
        return ret;
    }

    /**
     * Broadcasts a registration intent that only receivers holding WeChat's message permission
     * get. The content, version and package are the same values the checksum is built from, and
     * the method always returns true.
     */
    private boolean registerApp() {
        final Intent intent = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER");
        String packageName = context.getPackageName();

        int build = 587268097;
        intent.putExtra("_mmessage_sdkVersion",build);
        intent.putExtra("_mmessage_appPackage",packageName);
        intent.putExtra("_mmessage_content","weixin://registerapp?appid=" + appId);
        intent.putExtra("_mmessage_checksum",
                buildChecksum("weixin://registerapp?appid=" + appId,build,packageName));

        //regist your app information to WeChat
        context.sendBroadcast(intent, "com.tencent.mm.permission.MM_MESSAGE");
        return true;
    }
    /**
     * Build checksum of app message.
     *
     * @return checksum of app message.
     */
    private static byte[] buildChecksum(String message, int sdkVersion, String appPackage) {
        StringBuffer sb = new StringBuffer();

        if (message != null) {
            sb.append(message);
        }
        sb.append(sdkVersion);
        sb.append(appPackage);
        sb.append("mMcShCsTr");
        return md5Hex(sb.toString().substring(1, 9).getBytes()).getBytes();
    }

    /**
     * Null or empty arrays and differing lengths fail; otherwise every byte must match.
     */
    private boolean verifyChecksum(byte[] receivedChecksum, byte[] expectedChecksum) {
        if (receivedChecksum == null || receivedChecksum.length == 0 || expectedChecksum == null || expectedChecksum.length == 0) {
            Logger.e("WeChatHelper", "checkSumConsistent fail, invalid arguments");
            return false;
        }

        if (receivedChecksum.length != expectedChecksum.length) {
            Logger.e("WeChatHelper", "checkSumConsistent fail, length is different");
            return false;
        }

        for (int i = 0; i < receivedChecksum.length; i++) {
            if (receivedChecksum[i] != expectedChecksum[i]) {
                return false;
            }
        }

        return true;
    }


    /**
     * Writes two lowercase hex digits per digest byte, high nibble first, so a 16-byte MD5 gives
     * 32 characters. The byte is sign-extended to an int, so the & 0xf after >>> 4 is what keeps
     * only the high nibble; 0xAB gives "ab". Any exception gives null.
     */
    private static final String md5Hex(byte[] src) {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        try {
            MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
            md.update(src);
            byte[] bytes = md.digest();
            int j = bytes.length;
            char[] chars = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte b = bytes[i];
                chars[k++] = hexDigits[b >>> 4 & 0xf];
                chars[k++] = hexDigits[b & 0xf];
            }
            return new String(chars);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Only logs when there is no platform; WeChat's replies are handled in handleResponse, not
     * here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (null == platform) {
            Logger.ee("WeChatHelper", "onActivityResult  null == platform");
            return;
        }
    }

    /**
     * Stops before dispatching when WeChat with the expected signature is absent. Any Throwable
     * from dispatchShare, including IOException and the FileNotFoundException from shareEmojiFile,
     * is reported as SHARE_FAIL under ACTION_SHARE with its message.
     */
    @Override
    protected void shareInternal(ShareParams shareParams) {

        if (!isWeChatInstalled()) {
            platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.SHARE_FAIL,"not found wexin app");
            return;
        }
        Logger.d("WeChatHelper","will share to:"+platform.getName()+",sharetype:"+shareParams.getShareType());
        try {
            dispatchShare(shareParams);
        } catch (Throwable e) {
            Logger.w("WeChatHelper","shareInternal (parseMeidaObject) error:"+e.getMessage());
            e.printStackTrace();
            platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.SHARE_FAIL,"shareInternal (parseMeidaObject) error:"+e.getMessage());
            return;
        }

    }

    @Override
    protected void authInternal(String scope) {
        if (!isWeChatInstalled()) {
            platform.notifyError(Platform.ACTION_AUTHORIZING,ErrorCodeEnum.AUTH_FAIL,"not found wexin app");
            return;
        }
        Logger.d("WeChatHelper","authInternal:"+scope);
        // The platform's vcode is both sent as _mmessage_sdkVersion and fed into the checksum, so
        // the two stay consistent.
        int vcode=platform.getVcode();
        String packageName=platform.getContext().getPackageName();
        String url="weixin://sendreq?appid=" + appId;

        final Intent intent = new Intent();
        intent.setClassName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity");

        Bundle bundle = new Bundle();
        // Command type 1 marks an auth request; the reply is handled by the commandType 1 branch
        // of handleResponse.
        bundle.putInt("_wxapi_command_type", 1);
        // The current time in milliseconds serves as the transaction id.
        bundle.putString("_wxapi_basereq_transaction", System.currentTimeMillis()+"");
        bundle.putString("_wxapi_sendauth_req_scope",scope);
        bundle.putString("_wxapi_sendauth_req_state","jshare_wechat_auth");
        intent.putExtras(bundle);

        intent.putExtra("_mmessage_sdkVersion", vcode);
        intent.putExtra("_mmessage_appPackage", packageName);
        intent.putExtra("_mmessage_content",url);
        intent.putExtra("_mmessage_checksum",buildChecksum(url,vcode,packageName));

        // FLAG_ACTIVITY_NEW_TASK lets the platform's context start the activity even when that
        // context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        platform.getContext().startActivity(intent);
    }

    /**
     * With valid stored auth, the stored token and user id (used as the openid) go straight to
     * UserInfoTask. Otherwise it authorizes with the snsapi_userinfo scope, and TokenTask fetches
     * the user info once the code is exchanged, because the action is then ACTION_USER_INFOR.
     */
    @Override
    protected void getUserInfoInternal() {

        if(platform.isAuthValid()){
            requestUserInfo(platform.getDb().getToken(),platform.getDb().getUserId());
        }else{
            authInternal("snsapi_userinfo");
        }
    }

    /**
     * Checks in a fixed order: appId, appSecret, null params, supported type, then each given
     * path. Every failure notifies ACTION_SHARE once and returns false at once.
     */
    @Override
    protected boolean checkShareParams(ShareParams shareParams) {




        if(TextUtils.isEmpty(appId)){
            Logger.ee("WeChatHelper","missing appId, please check JGShareSDK.xml and try again.");
            platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.MISS_APPID);
            return false;
        }

        if(TextUtils.isEmpty(appSecret)){
            Logger.ee("WeChatHelper","missing appSecret, please check JGShareSDK.xml and try again.");
            platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.MISS_APPSECRET);
            return false;
        }



        if(shareParams==null){
            Logger.ee("WeChatHelper","shareparams is null");
            platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.MISS_SHARE_PARAMS);
            return false;
        }

        int shareType=shareParams.getShareType();
        // 10 is accepted alongside the Platform type constants; dispatchShare handles it in its
        // mini-program branch.
        if(Platform.SHARE_TEXT!=shareType


                && Platform.SHARE_IMAGE != shareType

                && Platform.SHARE_WEBPAGE != shareType
                && Platform.SHARE_MUSIC != shareType
                && Platform.SHARE_VIDEO != shareType
                && Platform.SHARE_FILE != shareType

                && Platform.SHARE_EMOJI != shareType
                && 10 != shareType
                ){

            Logger.ee("WeChatHelper",platform.getName()+" not support share this type:"+shareParams.getShareType());
            platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.INVALID_MEDIATYPE);
            return false;

        }

        String imagePath=shareParams.getImagePath();
        String miniProgramImagePath = shareParams.getMiniProgramImagePath();
        String filePath = shareParams.getFilePath();

        // Empty paths are skipped. A given path must exist and be at most 10485760 bytes, as the
        // log's 10M says, so a file of 10485761 bytes is rejected.
        if(!TextUtils.isEmpty(imagePath)){
            File imageFile =new File(imagePath);
            if(!imageFile.exists()){
                Logger.ee("WeChatHelper","This imageFile not exist");
                platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.FILE_NOT_EXIST);
                return false;
            }

            if (imageFile.exists()&&imageFile.length() > 10485760L) {
                Logger.ee("WeChatHelper","This imageFile size is too long, the limit of url is 10M!");
                platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.PIC_SIZE_OUT_LIMIT);
                return false;
            }

        }

        if(!TextUtils.isEmpty(miniProgramImagePath)){
            File imageFile =new File(miniProgramImagePath);
            if(!imageFile.exists()){
                Logger.ee("WeChatHelper","This imageFile not exist");
                platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.FILE_NOT_EXIST);
                return false;
            }

            if (imageFile.exists()&&imageFile.length() > 10485760L) {
                Logger.ee("WeChatHelper","This imageFile size is too long, the limit of url is 10M!");
                platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.PIC_SIZE_OUT_LIMIT);
                return false;
            }

        }

        if(!TextUtils.isEmpty(filePath)){
            File imageFile =new File(filePath);
            if(!imageFile.exists()){
                Logger.ee("WeChatHelper","This imageFile not exist");
                platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.FILE_NOT_EXIST);
                return false;
            }

            // Unlike the two image paths, an oversized file is reported as FILE_SIZE_OUT_LIMIT
            // rather than PIC_SIZE_OUT_LIMIT.
            if (imageFile.exists()&&imageFile.length() > 10485760L) {
                Logger.ee("WeChatHelper","This file size is too long, the limit of url is 10M!");
                platform.notifyError(Platform.ACTION_SHARE,ErrorCodeEnum.FILE_SIZE_OUT_LIMIT);
                return false;
            }

        }


        return true;

    }


    private void dispatchShare(ShareParams shareParams) throws IOException {
        int shareType=shareParams.getShareType();
        /*
          text 文字
          imagePath 本地图片
          imageUrl 网路图片
          imageData 图片二进制
          musicUrl 音乐路径
          url 网页url
          filePath 文件
          extInfo 第三方信息
          miniProgramImagePath 小程序缩放图
          miniProgramImageData 小程序缩放图
         */
        String text=shareParams.getText();
        String imagePath=shareParams.getImagePath();
        Bitmap imageData = shareParams.getImageData();
        String musicUrl=shareParams.getMusicUrl();
        String url=shareParams.getUrl();
        String filePath=shareParams.getFilePath();
        String extInfo=shareParams.getExtInfo();
        String miniProgramImagePath=shareParams.getMiniProgramImagePath();
        Bitmap miniProgramImageData = shareParams.getMiniProgramImageData();

        // Most types pick a thumbnail the same way: an existing imagePath file first, then a
        // bitmap that is not recycled, then "". BitmapFactory.decodeFile("") returns null, so that
        // last case usually sends no thumbnail.
        switch (shareType) {
            case Platform.SHARE_TEXT:
                shareText(text, shareParams);
                break;
            case Platform.SHARE_IMAGE:
                if (!TextUtils.isEmpty(imagePath)&&new File(imagePath).exists()) {
                    shareImageFile(imagePath, shareParams);
                }else {
                    if(imageData!=null&&!imageData.isRecycled()){
                        shareImageBitmap(imageData,shareParams);
                    }else {
                        shareImageFile("", shareParams);
                    }
                }
                break;
            case Platform.SHARE_WEBPAGE:
                if (!TextUtils.isEmpty(imagePath)&&new File(imagePath).exists()) {
                    shareWebPageFile(imagePath,url, shareParams);
                }else {
                    if(imageData!=null&&!imageData.isRecycled()){
                         shareWebPageBitmap(imageData,url,shareParams);
                    }else {
                        shareWebPageFile("",url, shareParams);
                    }
                }
                break;
            case Platform.SHARE_MUSIC:
                if (!TextUtils.isEmpty(imagePath)&&new File(imagePath).exists()) {
                    shareMusicFile(imagePath,musicUrl,url, shareParams);
                }else {
                    if(imageData!=null&&!imageData.isRecycled()){
                        shareMusicBitmap(imageData,musicUrl,url, shareParams);
                    }else {
                        shareMusicFile("",musicUrl,url, shareParams);
                    }

                }
                break;
            case Platform.SHARE_VIDEO:
                if (!TextUtils.isEmpty(imagePath)&&new File(imagePath).exists()) {
                    shareVideoFile(imagePath,url, shareParams);
                }else {
                    if(imageData!=null&&!imageData.isRecycled()){
                        shareVideoBitmap(imageData,url, shareParams);
                    }else {
                        shareVideoFile("",url, shareParams);
                    }

                }
                break;
            case Platform.SHARE_APPS:
                if (!TextUtils.isEmpty(imagePath)&&new File(imagePath).exists()) {
                    shareAppMessageFile(filePath,extInfo,imagePath, shareParams);
                }else {
                    if(imageData!=null&&!imageData.isRecycled()){
                        shareAppMessageBitmap(filePath,extInfo,imageData, shareParams);
                    }else {
                        shareAppMessageFile(filePath,extInfo,"", shareParams);
                    }

                }
                break;
            case Platform.SHARE_FILE:
                if (!TextUtils.isEmpty(imagePath)&&new File(imagePath).exists()) {
                    shareFileWithThumb(filePath,imagePath,shareParams);
                }else {
                    if(imageData!=null&&!imageData.isRecycled()){
                        shareFileBitmap(filePath,imageData,shareParams);
                    }else {
                        shareFileWithThumb(filePath,"",shareParams);
                    }
                }
                break;
            case Platform.SHARE_EMOJI:
                if (!TextUtils.isEmpty(imagePath)&&new File(imagePath).exists()) {
                    shareEmojiFile(imagePath,shareParams);
                }else {
                    if(imageData!=null&&!imageData.isRecycled()){
                        shareEmojiBitmap(imageData, shareParams);
                    }else {
                        shareEmojiFile("",shareParams);
                    }

                }
                break;
            // Type 10 sends a mini-program message only when isSdkSupported. Otherwise it falls
            // back to a webpage share, taking the thumbnail from imagePath, imageData,
            // miniProgramImagePath and miniProgramImageData in that order.
            case 10:
                if(isSdkSupported()){
                    if (!TextUtils.isEmpty(miniProgramImagePath)&&new File(miniProgramImagePath).exists()) {
                        shareMiniProgramFile(miniProgramImagePath,url,shareParams);
                    }else {
                        if(miniProgramImageData!=null&&!miniProgramImageData.isRecycled()){
                            shareMiniProgramBitmap(miniProgramImageData,url, shareParams);
                        }else {
                            shareMiniProgramFile("",url, shareParams);
                        }
                    }
                }else {
                    if (!TextUtils.isEmpty(imagePath)&&new File(imagePath).exists()) {
                        shareWebPageFile(imagePath,url, shareParams);
                    }else {
                        if(imageData!=null&&!imageData.isRecycled()){
                            shareWebPageBitmap(imageData,url,shareParams);
                        }else {
                            if (!TextUtils.isEmpty(miniProgramImagePath)&&new File(miniProgramImagePath).exists()) {
                                shareWebPageFile(miniProgramImagePath,url, shareParams);
                            }else {
                                if(miniProgramImageData!=null&&!miniProgramImageData.isRecycled()){
                                    shareWebPageBitmap(miniProgramImageData,url,shareParams);
                                }else {
                                    shareWebPageFile("",url, shareParams);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                // Unlike shareInternal, this reports under the inherited action field.
                platform.notifyError(action, ErrorCodeEnum.SHARE_FAIL,"parse sharetype error:"+shareParams.getShareType());
                break;
        }
    }


    private void shareImageFile(final String imagePath, ShareParams shareParams) {
        final ImageObject imageObject = new ImageObject();
        // A path under /data is copied to the SD cache and shared from there. If there is no SD
        // card or the copy is absent, the bytes are embedded instead, but readFileData returns
        // null for a file over 524288 bytes (512 KiB).
        if (imagePath.startsWith("/data")) {
            if(DeviceInfo.getInstance().getSdcardState()){
                File file = new File(imagePath);
                File cache_file = new File(FileUtils.getSdCachePath(), file.getName());
                FileUtils.copyFile(imagePath,FileUtils.getSdCachePath(),file.getName());
                if(cache_file.exists()){
                    imageObject.imagePath=cache_file.getAbsolutePath();
                }else {
                    imageObject.imageData = ImageUtils.readFileData(imagePath,524288L);
                }

            }else {
                imageObject.imageData = ImageUtils.readFileData(imagePath,524288L);
            }
        } else {
            imageObject.imagePath = imagePath;
        }
        // The thumbnail is made from the original path and halved until it fits in 32768 bytes.
        final byte[] thumbData = ImageUtils.createThumb(imagePath);
        sendMessage(imageObject,shareParams,thumbData);
    }

    private void shareImageBitmap(final Bitmap image, ShareParams shareParams) throws IOException {
        final ImageObject imageObject = new ImageObject();
        ByteArrayOutputStream baos;
        baos = new ByteArrayOutputStream();
        // The image is sent as full-quality PNG bytes; only the thumbnail is reduced to 32768
        // bytes.
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        baos.flush();
        baos.close();
        imageObject.imageData=baos.toByteArray();
        final byte[] thumb = ImageUtils.createThumb(image, 32768L);
        sendMessage(imageObject, shareParams, thumb);

    }

    private void shareText(final String text, ShareParams shareParams) {
        final TextObject textObject = new TextObject();
        textObject.text=text;
        sendMessage(textObject,shareParams,null);
    }

    private void shareWebPageFile(final String imagePath, final String url, ShareParams shareParams) {
        final WebPageObject webPageObject = new WebPageObject();
        webPageObject.webpageUrl=url;
        final byte[] thumbData = ImageUtils.createThumb(imagePath);
        sendMessage(webPageObject,shareParams,thumbData);
    }

    private void shareWebPageBitmap(Bitmap image,final String url,ShareParams shareParams){
        final WebPageObject webPageObject = new WebPageObject();
        webPageObject.webpageUrl=url;
        final byte[] thumbData = ImageUtils.createThumb(image);
        sendMessage(webPageObject,shareParams,thumbData);

    }

    private void shareMiniProgramFile(final String imagePath, final String url, ShareParams shareParams){
        MiniProgramObject miniProgramObject=buildMiniProgram(url,shareParams);
        // The thumbnail here is the file's raw bytes, not re-encoded; a file over 131072 bytes
        // (128 KiB) gives a null thumbnail.
        final byte[] thumbData = ImageUtils.readFileData(imagePath,131072L);
        sendMessage(miniProgramObject,shareParams,thumbData);
    }

    private void shareMiniProgramBitmap(Bitmap image,final String url,  ShareParams shareParams){
        MiniProgramObject miniProgramObject=buildMiniProgram(url,shareParams);
        // The bitmap version re-encodes to JPEG and halves it until it fits in 131072 bytes.
        final byte[] thumbData = ImageUtils.createThumb(image,131072L);
        sendMessage(miniProgramObject,shareParams,thumbData);

    }

    private MiniProgramObject buildMiniProgram(final String url,ShareParams shareParams){
        MiniProgramObject miniProgramObject = new MiniProgramObject();
        miniProgramObject.webpageUrl = url;
        miniProgramObject.path=shareParams.getMiniProgramPath();
        miniProgramObject.userName=shareParams.getMiniProgramUserName();
        miniProgramObject.miniProgramType = shareParams.getMiniProgramType();
        miniProgramObject.withShareTicket = shareParams.getMiniProgramWithShareTicket();
        // An object that fails checkValid is returned unchanged, and sendMessage's own checkValid
        // then reports the error.
        if(miniProgramObject.checkValid()!= ErrorCodeEnum.OK){
            return miniProgramObject;
        }else {
            // A valid object gets "@app" added to its userName, and ".html" put before any query
            // in the path: "pages/index?id=1" becomes "pages/index.html?id=1" and "pages/index"
            // becomes "pages/index.html".
            miniProgramObject.userName=miniProgramObject.userName+"@app";
            String realPath=miniProgramObject.path;
            if(!TextUtils.isEmpty(miniProgramObject.path)){
                String[] params = realPath.split("\\?");
                if(params.length>1){
                    realPath=params[0]+".html"+"?"+params[1];
                }else {
                    realPath=params[0]+".html";
                }
            }
            miniProgramObject.path=realPath;
            return  miniProgramObject;
        }
    }
    private void shareVideoFile(final String imagePath, String url, ShareParams shareParams) {
        final VideoObject videoObject = new VideoObject();
        videoObject.videoUrl=url;
        final byte[] thumbData = ImageUtils.createThumb(imagePath);
        sendMessage(videoObject,shareParams,thumbData);
    }

    private void shareVideoBitmap(Bitmap image,String url,  ShareParams shareParams){
        final VideoObject videoObject = new VideoObject();
        videoObject.videoUrl=url;
        final byte[] thumbData = ImageUtils.createThumb(image);
        sendMessage(videoObject,shareParams,thumbData);

    }

    private void shareFileWithThumb(String filePath,String thumb_path,ShareParams shareParams){
        FileObject fileObject = new FileObject();
        // Same /data handling as shareImageFile, except the embedded bytes are read with no size
        // cap.
        if(filePath.startsWith("/data")){
            if(DeviceInfo.getInstance().getSdcardState()){
                File file = new File(filePath);
                File cache_file = new File(FileUtils.getSdCachePath(), file.getName());
                FileUtils.copyFile(filePath,FileUtils.getSdCachePath(),file.getName());
                if(cache_file.exists()){
                    fileObject.filePath=cache_file.getAbsolutePath();
                }else {
                    fileObject.fileData = ImageUtils.readFileData(filePath);
                }

            }else {
                fileObject.fileData = ImageUtils.readFileData(filePath);
            }
        } else {
            fileObject.filePath = filePath;
        }
        sendMessage(fileObject,shareParams,ImageUtils.createThumb(thumb_path));
    }

    private void shareFileBitmap(String filePath,Bitmap thumb_bitmap, ShareParams shareParams){
        FileObject fileObject=new FileObject();
        // The path is used as given, with no /data copy.
        fileObject.filePath=filePath;

        sendMessage(fileObject,shareParams,ImageUtils.createThumb(thumb_bitmap,32768L));

    }
    private void shareAppMessageFile(String filePath,String extInfo,String thumbPath, ShareParams shareParams){
        AppDataObject appDataObject = new AppDataObject();
        // Same /data handling as shareFileWithThumb; the message carries no thumbnail.
        if(filePath.startsWith("/data")){
            if(DeviceInfo.getInstance().getSdcardState()){
                File file = new File(filePath);
                File cache_file = new File(FileUtils.getSdCachePath(), file.getName());
                FileUtils.copyFile(filePath,FileUtils.getSdCachePath(),file.getName());
                if(cache_file.exists()){
                    appDataObject.filePath=cache_file.getAbsolutePath();
                }else {
                    appDataObject.fileData = ImageUtils.readFileData(filePath);
                }

            }else {
                appDataObject.fileData = ImageUtils.readFileData(filePath);
            }
        } else {
            appDataObject.filePath = filePath;
        }
        appDataObject.extInfo=extInfo;
        sendMessage(appDataObject,shareParams,null);
    }

    private void shareAppMessageBitmap(String filePath,String extInfo,Bitmap thumb_bitmap, ShareParams shareParams){
        AppDataObject appDataObject = new AppDataObject();
        appDataObject.filePath = filePath;
        appDataObject.extInfo=extInfo;
        sendMessage(appDataObject,shareParams,null);
    }


    private void shareEmojiFile(String imagePath, ShareParams shareParams) throws IOException {


        final EmojiObject emojiObject = new EmojiObject();
        if (imagePath.startsWith("/data")) {
            if(DeviceInfo.getInstance().getSdcardState()){
                File file = new File(imagePath);
                File cache_file = new File(FileUtils.getSdCachePath(), file.getName());
                // Unlike the image case, a copy that is missing or whose length differs from the
                // source throws FileNotFoundException, which shareInternal reports as SHARE_FAIL.
                FileUtils.copyFile(imagePath,cache_file.getParentFile().getAbsolutePath() ,cache_file.getName());
                if(cache_file.exists() && cache_file.length() == file.length() ){
                    emojiObject.emojiPath=cache_file.getAbsolutePath();
                }else{
                    throw new FileNotFoundException(cache_file.getAbsolutePath());
                }
            }else {
                // Without an SD card the emoji is embedded, and it is null when the file is over
                // 524288 bytes.
                emojiObject.emojiData = ImageUtils.readFileData(imagePath,524288L);
            }
        } else {
            emojiObject.emojiPath = imagePath;
        }
        final byte[] thumbData = ImageUtils.createThumb(imagePath);
        sendMessage(emojiObject,shareParams,thumbData);
    }

    private void shareEmojiBitmap(final Bitmap image, ShareParams shareParams) throws IOException {


        ByteArrayOutputStream baos;
        EmojiObject emojiObject = new EmojiObject();
        baos = new ByteArrayOutputStream();
        // The emoji is sent as full-quality PNG bytes, with a thumbnail halved down to 32768
        // bytes.
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        baos.flush();
        baos.close();

        emojiObject.emojiData=baos.toByteArray();
        final byte[] thumb = ImageUtils.createThumb(image);
        sendMessage(emojiObject,shareParams,thumb);
    }

    private void shareMusicFile(final String imagePath,String musicUrl,String jumpUrl,  ShareParams shareParams){
        final MusicObject musicObject = new MusicObject();
        // webpageUrl holds the jump url and musicUrl the audio link.
        musicObject.webpageUrl=jumpUrl;
        musicObject.musicUrl=musicUrl;
        final byte[] thumbData = ImageUtils.createThumb(imagePath);
        sendMessage(musicObject,shareParams,thumbData);

    }

    private void shareMusicBitmap(Bitmap image,String musicUrl,String jumpUrl, ShareParams shareParams){
        final MusicObject musicObject = new MusicObject();
        musicObject.webpageUrl=jumpUrl;
        musicObject.musicUrl=musicUrl;
        final byte[] thumbData = ImageUtils.createThumb(image);
        sendMessage(musicObject,shareParams,thumbData);

    }

    private void sendMessage(MediaObject mediaObject,ShareParams shareParams,byte[] thumbData ){
        // Validates twice, first the media object alone and then the request with its thumbnail;
        // either failure notifies the inherited action and WeChat is not started.
        ErrorCodeEnum errorCodeEnum=mediaObject.checkValid();
        if (errorCodeEnum!=ErrorCodeEnum.OK) {
            platform.notifyError(action,errorCodeEnum);
            return;
        }

        SendMessageRequest req = new SendMessageRequest(mediaObject);
        req.text = shareParams.getText();
        req.title=shareParams.getTitle();
        req.sdkVersion = platform.getVcode();
        req.thumbData = thumbData;
        errorCodeEnum=req.validate();
        if (errorCodeEnum!=ErrorCodeEnum.OK){
            platform.notifyError(action,errorCodeEnum);
            return;
        }
        Bundle bundle = RequestBundler.toBundle(req);

        String url="weixin://sendreq?appid=" + appId;
        final Intent intent = new Intent();
        intent.setClassName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity");
        bundle.putString("_wxapi_basereq_transaction", String.valueOf(System.currentTimeMillis()));
        // The scene from the share params is passed through as given.
        bundle.putInt("_wxapi_sendmessagetowx_req_scene", shareParams.getScence());
        // Command type 2 marks a share, so WeChat's reply lands in the ShareResponse branch of
        // handleResponse.
        bundle.putInt("_wxapi_command_type", 2);
        intent.putExtras(bundle);
        // Uses the context stored by init, while authInternal starts its activity through the
        // platform's context.
        String packageName=context.getPackageName();
        intent.putExtra("_mmessage_sdkVersion", platform.getVcode());
        intent.putExtra("_mmessage_appPackage", packageName);
        intent.putExtra("_mmessage_content",url);
        // The checksum is built the same way as in authInternal, from the sendreq url, the
        // platform's vcode and this package.
        intent.putExtra("_mmessage_checksum",buildChecksum(url,platform.getVcode(),packageName));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
        
    }
    
}
