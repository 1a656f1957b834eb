/*
 * Connects the share SDK to an external app. init stores the app id, secret and context, and
 * announces the caller with a permission-restricted broadcast. Share and authorize calls are
 * checked first, including the target package's signing certificate, and each is then built into a
 * message, a Bundle and a signed Intent for an explicit activity in that package. Every outgoing
 * request gets a millisecond-timestamp id, kept in pendingRequests with its action, which
 * handleResponse removes to report completion, cancel or error through the platform. init must run
 * before any share, because isWechatInstalled and sendRequest use the context it stores.
 */
package cn.jiguang.share.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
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
import cn.jiguang.share.wechat.message.AppMessage;
import cn.jiguang.share.wechat.message.BaseMessage;
import cn.jiguang.share.wechat.message.EmojiMessage;
import cn.jiguang.share.wechat.message.FileMessage;
import cn.jiguang.share.wechat.message.ImageMessage;
import cn.jiguang.share.wechat.message.MusicMessage;
import cn.jiguang.share.wechat.message.TextMessage;
import cn.jiguang.share.wechat.message.VideoMessage;
import cn.jiguang.share.wechat.message.WebpageMessage;
import cn.jiguang.share.wechat.message.WechatRequest;

import lombok.Lombok;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Set;

public class WechatShareHelper extends AuthorizeHelper {

    /**
     * Table of decoded constants, filled once in the static initializer and read by index
     * throughout the class for log tags, intent extra keys, the target package and class names,
     * permission and messages.
     */
    private static final String[] strings = new String[58];

    static {
        // Must keep exactly 58 entries. The loop below runs over encoded.length, so extra entries
        // would overflow strings and fewer would leave its last slots null.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""};
        for (int i = 0; i < encoded.length; i++) {
            // Decoding happens at class load, so every later index lookup is a plain array read
            // with no per-call cost.
            strings[i] = decode(encoded[i]);
        }
    }

    // XOR each character with a repeating five-value key
    private static String decode(String encoded) {
        // toCharArray returns a fresh copy, so XOR-ing in place leaves the caller's string
        // untouched.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters. For example, the character at index 6 uses
            // key 87 because 6 % 5 is 1, and index 9 falls through to 112.
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 112;
                    break;
            }
            // XOR is its own inverse, so applying the same key cycle again would restore the
            // input.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded values share one String instance.
        return new String(chars).intern();
    }

    /**
     * Lazily created singleton; the private constructor means getInstance is the only way to
     * obtain one.
     */
    private static WechatShareHelper instance;

    /**
     * Creates the instance on first call while holding lock and returns the same object on later
     * calls.
     */
    public static WechatShareHelper getInstance(){
        if (instance == null) {
            synchronized (lock) {
                instance = new WechatShareHelper();
            }
        }
        return instance;
    }

    private WechatShareHelper(){
    }

    /**
     * Set by init. checkShareParams rejects every share while appId or appSecret is empty, and
     * appId forms part of the signed content of each request.
     */
    private String appId;
    private String appSecret;
    /**
     * Context used to read the package manager, send the register broadcast and start the share
     * activity; it is null until init runs.
     */
    private Context context;

    /**
     * Stores credentials before broadcasting, since sendRegisterBroadcast reads context and appId.
     */
    public void init(Context context, String appId, String appSecret){
        this.appId = appId;
        this.context = context;
        this.appSecret = appSecret;
        sendRegisterBroadcast();
    }

    public void setPlatform(AbsPlatform platform){
        this.platform = platform;
    }

    private void fetchUserInfo() {
        // Fetching profile data is handed to a UserInfoFetcher that receives this helper;
        // showUserInternal only calls this once the platform reports a valid authorization.
        new UserInfoFetcher(this).start();
    }

    /**
     * Maps each request id sent by authInternal or sendRequest to its action, so a later response
     * can be reported under the right action. Entries are removed when handleResponse sees the
     * matching id.
     */
    private HashMap<String, Integer> pendingRequests = new HashMap<String, Integer>();

    /**
     * Entry point for the result Intent delivered back to an Activity. It logs the extras, copies
     * the known fields into a map, resolves the original action from pendingRequests and reports
     * the outcome through the platform.
     */
    public void handleResponse(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            // With no Intent there is no request id to look up, so the error is reported as a
            // share failure.
            platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.COMMON_ERROR, strings[15]);
            return;
        }
        Logger.d(strings[7], strings[23] + intent.getExtras().toString());
        Bundle bun = intent.getExtras();
        Set<String> keys = bun.keySet();
        for (String key : keys) {
            Logger.d(strings[20], strings[26] + key + strings[21] + bun.get(key));
        }
        Logger.d(strings[7], strings[30] + intent.getStringExtra(strings[36]));
        Logger.d(strings[7], strings[33] + intent.getStringExtra(strings[24]));
        Logger.d(strings[7], strings[28] + intent.getIntExtra(strings[34], 0));
        Logger.d(strings[7], strings[22] + intent.getStringExtra(strings[25]));
        Logger.d(strings[7], strings[12] + intent.getIntExtra(strings[16], 0));
        // Bundle.getInt returns 0 when the key is absent, so a response without an error code is
        // treated as success below.
        int error = bun.getInt(strings[19]);
        String errorMsg = bun.getString(strings[27]);
        String requestId = bun.getString(strings[31]);
        String extra = bun.getString(strings[18]);
        // Integer extras are stored as strings, so a missing value appears as "0" rather than
        // being left out.
        HashMap result = new HashMap();
        result.put(strings[36], intent.getStringExtra(strings[36]));
        result.put(strings[24], intent.getStringExtra(strings[24]));
        result.put(strings[34], intent.getIntExtra(strings[34], 0) + "");
        result.put(strings[25], intent.getStringExtra(strings[25]));
        result.put(strings[16], intent.getIntExtra(strings[16], 0) + "");
        result.put(strings[35], errorMsg);
        result.put(strings[14], requestId);
        result.put(strings[32], extra);
        // remove both looks up and clears the id, so a repeated response for the same id falls
        // back to ACTION_UNKOWN.
        Integer action =  pendingRequests.remove(requestId);
        if (action == null) {
            action = Platform.ACTION_UNKOWN;
        }
        // 0 reports completion with the result map, -2 reports a cancel, and any other code is
        // passed on as an error with the returned message.
        switch (error) {
            case 0:
                platform.notifyComplete(action, result);
                break;
            case -2:
                platform.notifyCancel(action);
                break;
            default:
                platform.notifyError(action, error, errorMsg);
                break;
        }
        Logger.d(strings[7], strings[17] + error);
        Logger.d(strings[7], strings[11] + errorMsg);
        Logger.d(strings[7], strings[29] + requestId);
        Logger.d(strings[7], strings[13] + extra);
    }

    /**
     * Returns true only when the target package is installed and one of its signing certificates
     * matches the expected value. A package with that name but a different certificate counts as
     * not installed.
     */
    public boolean isWechatInstalled() {
        PackageInfo info = null;
        try {
            // getPackageInfo throws when the package is absent, and any such throwable is turned
            // into false.
            info = context.getPackageManager().getPackageInfo(strings[46], PackageManager.GET_SIGNATURES);
        } catch (Throwable e) {
            return false;
        }
        Logger.d(strings[7], strings[52] + info.versionCode);
        for (Signature sig : info.signatures) {
            // toCharsString gives the hex text form of the certificate, which is compared whole
            // with the expected string.
            String charsString = sig.toCharsString();
            if (strings[51].equals(charsString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Announces this app to the target with its package name, a fixed version number, the app-id
     * content and a signature over them. Only receivers holding the permission in strings[42]
     * receive it. It always returns true.
     */
    private boolean sendRegisterBroadcast(){
        Intent intent = new Intent(strings[45]);
        String packageName = context.getPackageName();
        intent.putExtra(strings[34], 587268097);
        intent.putExtra(strings[25], packageName);
        intent.putExtra(strings[24], strings[44] + appId);
        // The version constant here must match the one passed to signRequest on the line above,
        // because the signature covers that exact number.
        intent.putExtra(strings[43], signRequest(strings[44] + appId, 587268097, packageName));
        context.sendBroadcast(intent, strings[42]);
        return true;
    }

    /**
     * Builds the request signature by concatenating content (skipped when null), the version as
     * decimal text, the package name and a fixed suffix. It then hashes characters 1 through 8 of
     * that text and returns the hex digest as bytes. For example, a concatenation starting
     * "abcdefghij" hashes "bcdefghi".
     */
    private static byte[] signRequest(String content, int platformSDKVersion, String platformPackageName) {
        StringBuffer sb = new StringBuffer();
        if (content != null) {
            sb.append(content);
        }

        sb.append(platformSDKVersion);
        sb.append(platformPackageName);
        sb.append(strings[10]);
        // substring(1, 9) needs at least 9 characters in the concatenation, or it throws
        // StringIndexOutOfBoundsException. getBytes uses the platform default charset.
        return hexDigest(sb.toString().substring(1, 9).getBytes()).getBytes();
    }

    /**
     * Hashes data with the digest algorithm named in strings[41] and returns lowercase hex, two
     * characters per digest byte with the high nibble first. Any exception, such as an unknown
     * algorithm name, makes it return null.
     */
    private static final String hexDigest(byte[] data) {
        final char[] HEX_CHAR_TABLE = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest md = MessageDigest.getInstance(strings[41]);
            md.update(data);
            data = md.digest();
            char[] buf = new char[data.length * 2];
            int c = 0;
            for (byte b : data) {
                // The byte is sign-extended to int before the shift, but the mask keeps only the
                // high nibble. For example, (byte) 0xA7 is -89, 0xFFFFFFA7 >>> 4 & 0xf is 0xA, and
                // the low nibble gives 7, so the pair is "a7".
                buf[c++] = HEX_CHAR_TABLE[(b >>> 4) & 0xf];
                buf[c++] = HEX_CHAR_TABLE[(b) & 0xf];
            }
            return new String(buf);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The authorization hooks inherited from AuthorizeHelper are left empty; authorization results
     * come back through handleResponse under ACTION_AUTHORIZING instead.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int retCode, Intent data) {
        // DO NOTHING
    }

    @Override
    public void checkUrl(Activity activity, String url) {
        // DO NOTHING
    }

    @Override
    public String getAuthorizeUrl() {
        // DO NOTHING
        return null;
    }

    @Override
    public String getRedirectUri() {
        // DO NOTHING
        return null;
    }

    @Override
    public void onAuthSuccess(Bundle values) {
        // DO NOTHING
    }

    @Override
    public void onAuthError(int error, Throwable ex) {
        // DO NOTHING
    }

    @Override
    public void onAuthCancle() {
        // DO NOTHING
    }

    @Override
    protected void shareInternal(ShareParams params) {
        // The installation and signature check runs before every share, so a missing or
        // differently signed target fails with SHARE_FAIL without building any message.
        if (isWechatInstalled()) {
            Logger.e(strings[7],
                    strings[39] + platform.getName() + strings[38] + params.getShareType());
            // The share builders rethrow checked exceptions unchanged through Lombok.sneakyThrow.
            // This catch therefore receives failures such as the FileNotFoundException from
            // shareFile and reports them as SHARE_FAIL with their message.
            try {
                dispatchShare(params);
            } catch (Throwable e) {
                Logger.w(strings[7], strings[37] + e.getMessage());
                e.printStackTrace();
                platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL,
                        strings[37] + e.getMessage());
            }
        } else {
            platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL, strings[40]);
        }
    }

    @Override
    protected void authInternal(String url){
        // 微信直接授权，弹出第三方应用授权页面
        if (isWechatInstalled()) {
            // Unlike the register broadcast, the authorize request is versioned and signed with
            // the platform's vcode.
            int version = platform.getVcode();
            String packageName = platform.getContext().getPackageName();
            String content = strings[50] + appId;
            Intent intent = new Intent();
            String wechatPackage = strings[46];
            String className = strings[48];
            intent.setClassName(wechatPackage, className);
            Bundle bundle = new Bundle();
            // Command type 1 marks an authorize request; sendRequest puts 2 under the same key for
            // shares.
            bundle.putInt(strings[16], 1);
            // The id is the current time in milliseconds. It is stored before the Intent is sent
            // so that handleResponse can match the reply to ACTION_AUTHORIZING.
            String requestId = System.currentTimeMillis() + "";
            pendingRequests.put(requestId, Platform.ACTION_AUTHORIZING);
            bundle.putString(strings[49], requestId);
            bundle.putString(strings[56], strings[53]);
            bundle.putString(strings[54], strings[55]);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            intent.putExtra(strings[34], version);
            intent.putExtra(strings[25], packageName);
            intent.putExtra(strings[24], content);
            // The signature covers content, version and packageName exactly as put into the extras
            // above, so all four must stay consistent.
            intent.putExtra(strings[43], signRequest(content, version, packageName));
            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called on a Context that is
            // not an Activity, and the platform's context may be one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            platform.getContext().startActivity(intent);
        } else {
            platform.notifyError(Platform.ACTION_AUTHORIZING, ErrorCodeEnum.AUTH_FAIL, strings[40]);
        }
    }

    @Override
    protected void showUserInternal(String url) {
        // With a valid authorization, the user info is fetched directly. Otherwise an authorize
        // request is started, and the url argument is not used on either path.
        if (platform.isAuthValid()) {
            fetchUserInfo();
        } else {
            authInternal(null);
        }
    }

    @Override
    protected boolean checkShareParams(ShareParams params){

        // Checks run in a fixed order, and the first failure logs, notifies the platform with its
        // specific error code and returns false. Credentials come first, then params, type, image
        // and file.
        if (TextUtils.isEmpty(appId)) {
            Logger.ee(strings[7], strings[6]);
            platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_APPID);
            return false;
        }

        if (TextUtils.isEmpty(appSecret)) {
            Logger.ee(strings[7], strings[4]);
            platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_APPSECRET);
            return false;
        }

        if (params == null) {
            Logger.ee(strings[7], strings[1]);
            platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_SHARE_PARAMS);
            return false;
        }

        int type = params.getShareType();
        // Accepts types 1 through 8 except 6. For example, 0, 6 and 9 are rejected as
        // INVALID_MEDIATYPE.
        if (type <= 0 || type > 8 || type == 6) {
            Logger.ee(strings[7],
                    platform.getName() + strings[3] + params.getShareType());
            platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.INVALID_MEDIATYPE);
            return false;
        }

        // 解析分享图片本地路径和网络路径
        String imagePath = params.getImagePath();
        String filePath = params.getFilePath();

        if (!TextUtils.isEmpty(imagePath)) {
            File imageFile = new File(imagePath);
            if (!imageFile.exists()) {
                Logger.ee(strings[7], strings[2]);
                platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.FILE_NOT_EXIST);
                return false;
            }

            // The limit is 10 * 1024 * 1024 = 10485760 bytes, and the comparison is strict, so a
            // file of exactly that size passes.
            if (imageFile.exists() && imageFile.length() > 10 * 1024 * 1024) {
                Logger.ee(strings[7], strings[9]);
                platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.PIC_SIZE_OUT_LIMIT);
                return false;
            }
        } else {
            // With no image path, an image share must supply a bitmap instead; other types may go
            // without an image.
            if (params.getShareType() == Platform.SHARE_IMAGE && params.getImageData() == null) {
                Logger.ee(strings[7], strings[8]);
                platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.IMAGE_PARA_EMPTY);
                return false;
            }
        }

        // The attached file gets the same existence check and 10485760-byte limit as the image,
        // with its own log message and FILE_SIZE_OUT_LIMIT code.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (!file.exists()) {
                Logger.ee(strings[7], strings[2]);
                platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.FILE_NOT_EXIST);
                return false;
            }
            if (file.exists() && file.length() > 10 * 1024 * 1024) {
                Logger.ee(strings[7], strings[5]);
                platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.FILE_SIZE_OUT_LIMIT);
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses a builder by share type. For most types an existing image file wins, then a bitmap
     * that is not recycled, then an empty image path.
     */
    private void dispatchShare(ShareParams params){

        // 分享类型
        int shareType = params.getShareType();

        // 各种类型的分享资源
        String text = params.getText();
        String imagePath = params.getImagePath();
        Bitmap imageData = params.getImageData();
        String musicUrl = params.getMusicUrl();
        String url = params.getUrl();
        String filePath = params.getFilePath();
        String appExtInfo = params.getExtInfo();
        switch (shareType) {
            case Platform.SHARE_TEXT: {
                shareText(text, params);
                break;
            }
            case Platform.SHARE_IMAGE: {
                // A path is used only if the file still exists at dispatch time; otherwise the
                // bitmap is the fallback.
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareImagePath(imagePath, params);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareImageBitmap(imageData, params);
                } else {
                    shareImagePath("", params);
                }
                break;
            }
            case Platform.SHARE_WEBPAGE: {
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareWebpage(imagePath, url, params);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareWebpageBitmap(imageData, url, params);
                } else {
                    shareWebpage("", url, params);
                }
                break;
            }
            case Platform.SHARE_MUSIC: {
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareMusic(imagePath, musicUrl, url, params);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareMusicBitmap(imageData, musicUrl, url, params);
                } else {
                    shareMusic("", musicUrl, url, params);
                }
                break;
            }
            case Platform.SHARE_VIDEO: {
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareVideo(imagePath, url, params);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareVideoBitmap(imageData, url, params);
                } else {
                    shareVideo("", url, params);
                }
                break;
            }
            // For app messages the image only chooses which builder runs. The payload is always
            // filePath together with the extra info.
            case Platform.SHARE_APPS: {
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareAppMessage(filePath, appExtInfo, imagePath, params);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareAppMessageBitmap(filePath, appExtInfo, imageData, params);
                } else {
                    shareAppMessage(filePath, appExtInfo, "", params);
                }
                break;
            }
            // Type 7 sends filePath as the emoji content, with the image or bitmap serving as its
            // thumbnail.
            case 7: {
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareEmojiFile(filePath, imagePath, params);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareEmojiBitmap(filePath, imageData, params);
                } else {
                    shareEmojiFile(filePath, "", params);
                }
                break;
            }
            case 8: {
                // Type 8 tests filePath rather than imagePath. A bitmap is then encoded as the
                // file data itself.
                if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                    shareFile(filePath, params);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareFileBitmap(imageData, params);
                } else {
                    shareFile("", params);
                }
                break;
            }
            default:
                // Reported with the inherited action field and the unsupported type appended to
                // the message.
                platform.notifyError(action, ErrorCodeEnum.SHARE_FAIL,
                        strings[57] + params.getShareType());
        }
    }

    /**
     * A path starting with the prefix in strings[0] is copied into the SD cache under the same
     * file name, and the copy's path is sent. If the copy is absent or no SD card is available, up
     * to 524288 bytes (512 KiB) of the file are read and sent inline. Any other path is sent
     * unchanged.
     */
    private void shareImagePath(String imagePath, ShareParams params){
        ImageMessage message = new ImageMessage();
        if (imagePath.startsWith(strings[0])) {
            if (DeviceInfo.getInstance().getSdcardState()) {
                File file = new File(imagePath);
                File destFile = new File(FileUtils.getSdCachePath(), file.getName());
                FileUtils.copyFile(imagePath, FileUtils.getSdCachePath(), file.getName());
                // Existence of the destination file is the only sign that copyFile succeeded.
                if (destFile.exists()) {
                    message.imagePath = destFile.getAbsolutePath();
                } else {
                    message.imageData = MediaUtils.readFileWithLimit(imagePath, 524288L);
                }
            } else {
                message.imageData = MediaUtils.readFileWithLimit(imagePath, 524288L);
            }
        } else {
            // local image file
            message.imagePath = imagePath;
        }
        sendRequest(message, params, null);
    }

    /**
     * Sends the bitmap as PNG bytes. PNG is lossless, so the quality value of 100 has no effect.
     */
    private void shareImageBitmap(Bitmap imageData, ShareParams params){
        try {
            ImageMessage message = new ImageMessage();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            imageData.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            // Closing a ByteArrayOutputStream does nothing, and toByteArray still returns the
            // written bytes.
            baos.close();
            message.imageData = baos.toByteArray();
            sendRequest(message, params, null);
        } catch (Throwable throwable) {
            // sneakyThrow rethrows the original throwable unchanged, so shareInternal reports it
            // as a share failure.
            throw Lombok.sneakyThrow(throwable);
        }
    }

    private void shareText(String text, ShareParams params){
        TextMessage message = new TextMessage();
        message.text = text;
        sendRequest(message, params, null);
    }

    private void shareWebpage(String thumb, String url, ShareParams params){
        WebpageMessage message = new WebpageMessage();
        message.webpageUrl = url;
        // The thumbnail is built from the image path, which may be the empty string when
        // dispatchShare found no usable image. The bytes travel as request.thumbData, not inside
        // the message.
        byte[] thumbData = MediaUtils.thumbFromPath(thumb);
        sendRequest(message, params, thumbData);
    }

    private void shareWebpageBitmap(Bitmap thumb, String url, ShareParams params){
        WebpageMessage message = new WebpageMessage();
        message.webpageUrl = url;
        // Same as shareWebpage, except that the thumbnail comes from the bitmap.
        byte[] thumbData = MediaUtils.thumbFromBitmap(thumb);
        sendRequest(message, params, thumbData);
    }

    /**
     * The music message carries both the page url and the stream url; only the thumbnail source
     * differs from shareMusicBitmap.
     */
    private void shareMusic(String thumbPath, String music, String url, ShareParams params){
        MusicMessage message = new MusicMessage();
        message.url = url;
        message.musicUrl = music;
        byte[] thumbData = MediaUtils.thumbFromPath(thumbPath);
        sendRequest(message, params, thumbData);
    }

    private void shareMusicBitmap(Bitmap bitmap, String musicUrl, String url, ShareParams params){
        MusicMessage message = new MusicMessage();
        message.url = url;
        message.musicUrl = musicUrl;
        byte[] thumbData = MediaUtils.thumbFromBitmap(bitmap);
        sendRequest(message, params, thumbData);
    }

    /**
     * Sends the share url as the video link, with a thumbnail from the given path.
     */
    private void shareVideo(String thumbPath, String url, ShareParams params){
        VideoMessage message = new VideoMessage();
        message.videoUrl = url;
        byte[] thumbData = MediaUtils.thumbFromPath(thumbPath);
        sendRequest(message, params, thumbData);
    }

    private void shareVideoBitmap(Bitmap bitmap, String url, ShareParams params){
        VideoMessage message = new VideoMessage();
        message.videoUrl = url;
        byte[] thumbData = MediaUtils.thumbFromBitmap(bitmap);
        sendRequest(message, params, thumbData);
    }

    /**
     * Uses the same copy-to-SD-cache scheme as shareImagePath for the emoji file. Its inline
     * fallback reads the whole file with MediaUtils.readFile, without the 524288-byte cap.
     */
    private void shareEmojiFile(String filePath, String thumbPath, ShareParams params){
        EmojiMessage message = new EmojiMessage();
        if (filePath.startsWith(strings[0])) {
            if (DeviceInfo.getInstance().getSdcardState()) {
                File file = new File(filePath);
                File destFile = new File(FileUtils.getSdCachePath(), file.getName());
                FileUtils.copyFile(filePath, FileUtils.getSdCachePath(), file.getName());
                if (destFile.exists()) {
                    message.emojiPath = destFile.getAbsolutePath();
                } else {
                    message.emojiData = MediaUtils.readFile(filePath);
                }
            } else {
                message.emojiData = MediaUtils.readFile(filePath);
            }
        } else {
            // local image file
            message.emojiPath = filePath;
        }

        // The thumbnail comes from the separate image path, not from the emoji file.
        byte[] thumbData = MediaUtils.thumbFromPath(thumbPath);
        sendRequest(message, params, thumbData);
    }

    private void shareEmojiBitmap(String filePath, Bitmap imageData, ShareParams params){
        EmojiMessage message = new EmojiMessage();
        // The path is sent as given, without the prefix check or copy that shareEmojiFile applies.
        message.emojiPath = filePath;
        sendRequest(message, params, MediaUtils.thumbFromBitmap(imageData));
    }

    /**
     * Sends filePath through the same copy-or-read scheme as shareEmojiFile, together with
     * appExtInfo; no thumbnail is passed.
     */
    private void shareAppMessage(String filePath, String appExtInfo, String imagePath, ShareParams params){

        AppMessage message = new AppMessage();

        if (filePath.startsWith(strings[0])) {
            if (DeviceInfo.getInstance().getSdcardState()) {
                File file = new File(filePath);
                File destFile = new File(FileUtils.getSdCachePath(), file.getName());
                FileUtils.copyFile(filePath, FileUtils.getSdCachePath(), file.getName());
                if (destFile.exists()) {
                    message.filePath = destFile.getAbsolutePath();
                } else {
                    message.fileData = MediaUtils.readFile(filePath);
                }
            } else {
                message.fileData = MediaUtils.readFile(filePath);
            }
        } else {
            // local file
            message.filePath = filePath;
        }

        message.extInfo = appExtInfo;
        sendRequest(message, params, null);
    }

    private void shareAppMessageBitmap(String filePath, String appExtInfo, Bitmap bitmap, ShareParams params){
        AppMessage message = new AppMessage();
        message.filePath = filePath;
        message.extInfo = appExtInfo;
        sendRequest(message, params, null);
    }

    /**
     * Like shareImagePath, but a failed copy is an error rather than a reason to fall back to
     * reading. Without an SD card, at most 524288 bytes are read inline.
     */
    private void shareFile(String filePath, ShareParams params){
        try {
            FileMessage message = new FileMessage();
            if (filePath.startsWith(strings[0])) {
                if (DeviceInfo.getInstance().getSdcardState()) {
                    File file = new File(filePath);
                    File destFile = new File(FileUtils.getSdCachePath(), file.getName());
                    FileUtils.copyFile(filePath, destFile.getParentFile().getAbsolutePath(), destFile.getName());
                    // The copy counts only if it exists and matches the source length byte for
                    // byte. Otherwise FileNotFoundException names the destination path and reaches
                    // shareInternal through sneakyThrow.
                    if (destFile.exists() && (destFile.length() == file.length())) {
                        message.filePath = destFile.getAbsolutePath();
                    } else {
                        throw new FileNotFoundException(destFile.getAbsolutePath());
                    }
                } else {
                    message.fileData = MediaUtils.readFileWithLimit(filePath, 524288L);
                }
            } else {
                // local image file
                message.filePath = filePath;
            }
            // The thumbnail is derived from the shared file's own path.
            byte[] thumbData = MediaUtils.thumbFromPath(filePath);
            sendRequest(message, params, thumbData);
        } catch (Throwable throwable) {
            throw Lombok.sneakyThrow(throwable);
        }
    }

    /**
     * Encodes the bitmap as PNG for the file payload and builds the thumbnail from the same
     * bitmap.
     */
    private void shareFileBitmap(Bitmap imageData, ShareParams params){
        try {
            FileMessage message = new FileMessage();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            imageData.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            baos.close();
            message.fileData = baos.toByteArray();
            byte[] thumbData = MediaUtils.thumbFromBitmap(imageData);
            sendRequest(message, params, thumbData);
        } catch (Throwable throwable) {
            throw Lombok.sneakyThrow(throwable);
        }
    }

    /**
     * Common final step for every share builder. It validates the message, wraps it in a
     * WechatRequest with the title, text, version and thumbnail, then validates the whole request.
     * Only when both checks return OK does it send the explicit, signed Intent.
     */
    private void sendRequest(BaseMessage message, ShareParams params, byte[] thumbData){

        // Either failed check notifies the platform with the exact code returned and sends
        // nothing.
        ErrorCodeEnum result = message.checkArgs();
        if (result != ErrorCodeEnum.OK) {
            platform.notifyError(action, result);
            return;
        }

        WechatRequest request = new WechatRequest(message);
        // The share text doubles as the request description, so for text shares it is both the
        // body and the description.
        request.description = params.getText();
        request.title = params.getTitle();
        request.sdkVersion = platform.getVcode();
        request.thumbData = thumbData;
        result = request.validate();
        if (result != ErrorCodeEnum.OK) {
            platform.notifyError(action, result);
            return;
        }

        Bundle bundle = BundleBuilder.toBundle(request);
        String content = strings[50] + appId;
        String wechatPackage = strings[46];
        String className = strings[48];
        Intent intent = new Intent();
        intent.setClassName(wechatPackage, className);
        // The id is registered under ACTION_SHARE before startActivity, so that a response
        // arriving later can be matched in handleResponse.
        String requestId = String.valueOf(System.currentTimeMillis());
        pendingRequests.put(requestId, Platform.ACTION_SHARE);
        bundle.putString(strings[49], requestId);
        // The scene from params goes under its own key, and command type 2 marks the Bundle as a
        // share request.
        bundle.putInt(strings[47], params.getScence());
        bundle.putInt(strings[16], 2);
        intent.putExtras(bundle);

        String packageName = context.getPackageName();
        intent.putExtra(strings[34], platform.getVcode());
        intent.putExtra(strings[25], packageName);
        intent.putExtra(strings[24], content);
        // The version, package name and content extras above are exactly the inputs signed here,
        // so changing one without the others breaks the signature.
        intent.putExtra(strings[43], signRequest(content, platform.getVcode(), packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Uses the context from init, and the NEW_TASK flag set above is what allows starting an
        // activity from it.
        context.startActivity(intent);
    }
}
