/*
 * Sends share and authorization requests to an external app through explicit Activity intents, and
 * reads that app's replies back. init stores the context and credentials and sends a registration
 * broadcast. checkShareParams validates a request; shareInternal then routes it through
 * dispatchShare to a share* builder, and sendMessage turns the message into a Bundle, records a
 * request id in pendingRequests and starts the target activity. authInternal builds its intent the
 * same way, and handleAuthResult maps each reply to its pending action and reports complete,
 * cancel or error. Every outgoing intent carries a checksum from buildSignature, and every literal
 * string comes from the STRINGS table, which is decoded once at class load.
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
import cn.jiguang.share.wechat.message.EmojiMessage;
import cn.jiguang.share.wechat.message.FileMessage;
import cn.jiguang.share.wechat.message.ImageMessage;
import cn.jiguang.share.wechat.message.MusicMessage;
import cn.jiguang.share.wechat.message.ShareMessage;
import cn.jiguang.share.wechat.message.ShareRequest;
import cn.jiguang.share.wechat.message.TextMessage;
import cn.jiguang.share.wechat.message.VideoMessage;
import cn.jiguang.share.wechat.message.WebpageMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

public class WechatShareHandler extends AuthorizeHelper {

    /**
     * Set only by init. isWechatInstalled, sendRegisterBroadcast and sendMessage all use it, so
     * init must run before any share or auth call.
     */
    private Context context;
    private String appId;
    private String appSecret;
    /**
     * Lazily created by getInstance. The private constructor means this is the only instance
     * callers can obtain.
     */
    private static WechatShareHandler instance;

    /**
     * Maps each outgoing request id to the action that produced it: ACTION_AUTHORIZING from
     * authInternal, ACTION_SHARE from sendMessage. handleAuthResult removes an entry when its
     * reply arrives, so each id resolves to its action at most once.
     */
    private HashMap<String, Integer> pendingRequests = new HashMap<String, Integer>();

    // String table, stored XOR-encoded and decoded once when the class loads
    private static final String[] STRINGS;

    static {
        // Every element passes through decode once, and code elsewhere reads the decoded copies by
        // index. Reordering this array would change the meaning of every STRINGS[n] reference in
        // the class.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with a key picked by its position modulo 5, so the five keys repeat
     * every five characters. XOR is its own inverse, so running decode twice on a string gives
     * back the input.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The position is counted from the start of the whole string. Characters at indices 0,
            // 5, 10 and so on therefore share one key, indices 1, 6, 11 share the next, and so on.
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes decoded values that are equal share one String instance in the JVM pool.
        return new String(chars).intern();
    }

    /**
     * The instance is created on first call and returned unchanged afterwards. A caller still has
     * to run init and setPlatform on it before it is usable.
     */
    public static WechatShareHandler getInstance() {
        if (instance == null) {
            instance = new WechatShareHandler();
        }
        return instance;
    }

    private WechatShareHandler() {
    }

    /**
     * Stores the credentials before sending the registration broadcast, because
     * sendRegisterBroadcast reads both appId and context. The broadcast goes out on every call,
     * even when the values have not changed.
     */
    public void init(Context context, String appId, String appSecret) {
        this.appId = appId;
        this.context = context;
        this.appSecret = appSecret;
        sendRegisterBroadcast();
    }

    /**
     * Assigns the inherited platform field. showUserInternal, authInternal, shareInternal and
     * sendMessage all dereference it, so it must be set before any of them runs.
     */
    public void setPlatform(AbsPlatform platform) {
        this.platform = platform;
    }

    private void fetchUserInfo() {
        new UserInfoThread(this).start();
    }

    /**
     * Results are not read here. handleAuthResult reads the reply from the receiving activity's
     * intent instead.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * No web authorization page is used; authInternal launches the external app directly. For the
     * same reason, the redirect URI and the URL check below have nothing to return or do.
     */
    public String getAuthorizeUrl() {
        return null;
    }

    public String getRedirectUri() {
        return null;
    }

    public void onAuthSuccess(Bundle bundle) {
    }

    public void onAuthError(int code, Throwable error) {
    }

    public void onAuthCancle() {
    }

    public void checkUrl(Activity activity, String url) {
    }

    /**
     * A valid authorization goes straight to a background user-info fetch. Otherwise an
     * authorization request is started, and the fetch is not retried from here.
     */
    protected void showUserInternal(String from) {
        if (platform.isAuthValid()) {
            fetchUserInfo();
        } else {
            this.authInternal(null);
        }
    }

    /**
     * Checks run in a fixed order: app id, app secret, params, share type, image path or bitmap,
     * then file path. Only the first failure is logged and reported, always under ACTION_SHARE,
     * and false is returned.
     */
    protected boolean checkShareParams(ShareParams sp) {
        if (TextUtils.isEmpty(appId)) {
            Logger.ee(STRINGS[12], STRINGS[52]);
            notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_APPID);
            return false;
        }

        if (TextUtils.isEmpty(appSecret)) {
            Logger.ee(STRINGS[12], STRINGS[55]);
            notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_APPSECRET);
            return false;
        }

        if (sp == null) {
            Logger.ee(STRINGS[12], STRINGS[53]);
            notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_SHARE_PARAMS);
            return false;
        }

        int type = sp.getShareType();
        // Accepts share types 1 through 8 except 6. For example, 0, 6 and 9 are rejected as an
        // invalid media type, while 7 and 8 continue to the file checks.
        if (type <= 0 || type > 8 || type == 6) {
            Logger.ee(STRINGS[12], platform.getName() + STRINGS[50] + sp.getShareType());
            notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.INVALID_MEDIATYPE);
            return false;
        }
        String imagePath = sp.getImagePath();
        String filePath = sp.getFilePath();
        if (!TextUtils.isEmpty(imagePath)) {
            File file = new File(imagePath);
            if (!file.exists()) {
                Logger.ee(STRINGS[12], STRINGS[49]);
                notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.FILE_NOT_EXIST);
                return false;
            }
            // 10 * 1024 * 1024 is 10485760 bytes. A 10485761-byte image is rejected, while a file
            // of exactly that limit passes.
            if (file.exists() && file.length() > 10 * 1024 * 1024) {
                Logger.ee(STRINGS[12], STRINGS[51]);
                notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.PIC_SIZE_OUT_LIMIT);
                return false;
            }
        } else {
            // Without an image path, an image share needs an in-memory bitmap. Other share types
            // may omit both, and dispatchShare then falls back to an empty thumbnail path.
            if (sp.getShareType() == Platform.SHARE_IMAGE && sp.getImageData() == null) {
                Logger.ee(STRINGS[12], STRINGS[54]);
                notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.IMAGE_PARA_EMPTY);
                return false;
            }
        }

        // The file path is checked on its own, after the image checks, so a share with both paths
        // set must pass both existence and size checks. Only this branch reports
        // FILE_SIZE_OUT_LIMIT.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (!file.exists()) {
                Logger.ee(STRINGS[12], STRINGS[49]);
                notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.FILE_NOT_EXIST);
                return false;
            }
            if (file.exists() && file.length() > 10 * 1024 * 1024) {
                Logger.ee(STRINGS[12], STRINGS[56]);
                notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.FILE_SIZE_OUT_LIMIT);
                return false;
            }
        }
        return true;
    }

    /**
     * Any Throwable from dispatchShare becomes a single SHARE_FAIL carrying the exception message.
     * This includes the FileNotFoundException from shareFile and a failed startActivity in
     * sendMessage.
     */
    protected void shareInternal(ShareParams sp) {
        if (isWechatInstalled()) {
            Logger.e(STRINGS[12], STRINGS[14] + platform.getName() + STRINGS[13] + sp.getShareType());
            try {
                dispatchShare(sp);
            } catch (Throwable e) {
                Logger.w(STRINGS[12], STRINGS[15] + e.getMessage());
                e.printStackTrace();
                notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL, STRINGS[15] + e.getMessage());
            }
        } else {
            notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL, STRINGS[16]);
        }
    }

    /**
     * Builds the same kind of explicit intent as sendMessage, but with the integer STRINGS[9] set
     * to 1 instead of 2. The request id is recorded under ACTION_AUTHORIZING, so handleAuthResult
     * reports the reply as an authorization result.
     */
    protected void authInternal(String from) {
        if (isWechatInstalled()) {
            int signatureVcode = platform.getVcode();
            String packageName = platform.getContext().getPackageName();
            String content = STRINGS[2] + this.appId;
            Intent intent = new Intent();
            intent.setClassName(STRINGS[8], STRINGS[10]);
            Bundle bundle = new Bundle();
            bundle.putInt(STRINGS[9], 1);

            // The transaction id maps the later callback back to the auth request
            String requestId = UUID.randomUUID().toString();
            this.pendingRequests.put(requestId, Platform.ACTION_AUTHORIZING);
            bundle.putString(STRINGS[6], requestId);
            bundle.putString(STRINGS[45], STRINGS[42]);
            bundle.putString(STRINGS[43], STRINGS[44]);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            intent.putExtra(STRINGS[7], signatureVcode);
            intent.putExtra(STRINGS[1], packageName);
            intent.putExtra(STRINGS[4], content);
            // The checksum covers the same content string, version code and package name that are
            // placed in the extras just above. A receiver that recomputes it from those extras
            // would get the same bytes.
            byte[] signatureBytes = buildSignature(content, signatureVcode, packageName);
            intent.putExtra(STRINGS[5], signatureBytes);

            // FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a
            // non-Activity context, which platform.getContext() may be.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            platform.getContext().startActivity(intent);
        } else {
            notifyError(Platform.ACTION_AUTHORIZING, ErrorCodeEnum.AUTH_FAIL, STRINGS[16]);
        }
    }

    /**
     * Reads the reply from the activity's launch intent, logs its extras, and copies selected
     * fields into a result map. It then dispatches on the error code: 0 reports completion with
     * the map, -2 reports cancellation, and any other code reports an error carrying that code and
     * its message.
     */
    public void handleAuthResult(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            // A missing intent is always reported under ACTION_SHARE, even when the pending
            // request was an authorization.
            notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.COMMON_ERROR, STRINGS[25]);
            return;
        }
        Logger.d(STRINGS[12], STRINGS[30] + intent.getExtras().toString());

        Bundle bundle = intent.getExtras();
        Set<String> extraSet = bundle.keySet();
        for (String key : extraSet) {
            Logger.d(STRINGS[35], STRINGS[21] + key + STRINGS[22] + bundle.get(key));
        }
        Logger.d(STRINGS[12], STRINGS[38] + intent.getStringExtra(STRINGS[31]));
        Logger.d(STRINGS[12], STRINGS[24] + intent.getStringExtra(STRINGS[4]));
        Logger.d(STRINGS[12], STRINGS[33] + intent.getIntExtra(STRINGS[7], 0));
        Logger.d(STRINGS[12], STRINGS[23] + intent.getStringExtra(STRINGS[1]));
        Logger.d(STRINGS[12], STRINGS[27] + intent.getIntExtra(STRINGS[9], 0));

        int errCode = bundle.getInt(STRINGS[36]);
        String errStr = bundle.getString(STRINGS[19]);
        String token = bundle.getString(STRINGS[26]);

        String countryCode = bundle.getString(STRINGS[29]);

        // Integer extras are stored as decimal strings, with 0 when the extra is absent. For
        // example, a missing STRINGS[9] extra becomes "0" in the map.
        HashMap res = new HashMap();
        res.put(STRINGS[31], intent.getStringExtra(STRINGS[31]));
        res.put(STRINGS[4], intent.getStringExtra(STRINGS[4]));
        res.put(STRINGS[7], intent.getIntExtra(STRINGS[7], 0) + "");
        res.put(STRINGS[1], intent.getStringExtra(STRINGS[1]));
        res.put(STRINGS[9], intent.getIntExtra(STRINGS[9], 0) + "");
        res.put(STRINGS[37], errStr);
        res.put(STRINGS[34], token);
        res.put(STRINGS[39], countryCode);

        // A reply whose request is not found is reported with the action of the last request.
        Integer requestAction = this.pendingRequests.remove(token);
        int replyAction = requestAction != null ? requestAction : this.action;
        switch (errCode) {
            case 0:
                notifyComplete(replyAction, res);
                break;

            case -2:
                notifyCancel(replyAction);
                break;

            default:
                notifyError(replyAction, errCode, errStr);
                break;
        }
        Logger.d(STRINGS[12], STRINGS[20] + errCode);
        Logger.d(STRINGS[12], STRINGS[28] + errStr);
        Logger.d(STRINGS[12], STRINGS[18] + token);
        Logger.d(STRINGS[12], STRINGS[32] + countryCode);
    }

    /**
     * Any failure to look up the package yields false. That includes the package being absent, and
     * context still being null because init has not run.
     */
    public boolean isWechatInstalled() {
        PackageInfo pinfo;
        try {
            pinfo = context.getPackageManager().getPackageInfo(STRINGS[8], PackageManager.GET_SIGNATURES);
        } catch (Throwable e) {
            return false;
        }
        Logger.d(STRINGS[12], STRINGS[41] + pinfo.versionCode);
        Signature[] signs = pinfo.signatures;
        int len = signs.length;
        // The app counts as installed only if one of its signing certificates, in toCharsString
        // form, equals STRINGS[40]. A package with the right name but other signatures yields
        // false.
        for (int i = 0; i < len; ++i) {
            Signature sign = signs[i];
            String sigStr = sign.toCharsString();
            if (STRINGS[40].equals(sigStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sent from init with the fixed version number 587268097, not platform.getVcode(). The
     * permission argument limits delivery to receivers that hold STRINGS[48]. The returned value
     * is always true, and init ignores it.
     */
    private boolean sendRegisterBroadcast() {
        Intent intent = new Intent(STRINGS[47]);
        String appPackage = this.context.getPackageName();
        intent.putExtra(STRINGS[7], 587268097);
        intent.putExtra(STRINGS[1], appPackage);
        intent.putExtra(STRINGS[4], STRINGS[46] + this.appId);
        byte[] signature = buildSignature(STRINGS[46] + this.appId, 587268097, appPackage);
        intent.putExtra(STRINGS[5], signature);
        this.context.sendBroadcast(intent, STRINGS[48]);
        return true;
    }

    // Checksum: hex MD5 of characters 1..8 of content + version + package + fixed suffix
    private static byte[] buildSignature(String content, int signatureVcode, String packageName) {
        // A null content is skipped rather than appended as text. The version code is appended in
        // decimal, and the package name and STRINGS[11] follow.
        StringBuffer sb = new StringBuffer();
        if (content != null) {
            sb.append(content);
        }
        sb.append(signatureVcode);
        sb.append(packageName);
        sb.append(STRINGS[11]);
        // substring(1, 9) keeps the eight characters at indices 1 to 8. For a joined string
        // "xyz123456pkg", only "yz123456" is hashed. A joined string shorter than nine characters
        // makes substring throw. The result is the hex text's bytes, 32 of them for a 16-byte
        // digest.
        return md5Hex(sb.toString().substring(1, 9).getBytes()).getBytes();
    }

    /**
     * Hashes the data with the digest named by STRINGS[57] and returns it as lowercase hex, two
     * characters per digest byte. If any exception occurs, it returns null.
     */
    private static final String md5Hex(byte[] data) {
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest md5 = MessageDigest.getInstance(STRINGS[57]);
            md5.update(data);
            byte[] digest = md5.digest();
            int len = digest.length;
            char[] buf = new char[len * 2];
            int j = 0;

            for (int i = 0; i < len; ++i) {
                byte b = digest[i];
                // b is sign-extended to int before the shift, and & 15 keeps only the high nibble.
                // A byte of -1 becomes "ff" and a byte of 10 becomes "0a".
                buf[j++] = hexDigits[b >>> 4 & 15];
                buf[j++] = hexDigits[b & 15];
            }

            return new String(buf);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * For most types, the order of preference is an existing image file, then a non-recycled
     * bitmap, then the file builder with an empty thumbnail path. Type 8 checks filePath instead
     * of imagePath. For SHARE_APPS and type 7, filePath is the content and the image only supplies
     * the thumbnail or fallback.
     */
    private void dispatchShare(ShareParams sp) throws IOException {
        int type = sp.getShareType();
        String content = sp.getText();
        String imagePath = sp.getImagePath();
        Bitmap imageData = sp.getImageData();
        String musicUrl = sp.getMusicUrl();
        String webUrl = sp.getUrl();
        String filePath = sp.getFilePath();
        String extInfo = sp.getExtInfo();

        switch (type) {
            case Platform.SHARE_TEXT:
                shareText(content, sp);
                break;
            case Platform.SHARE_IMAGE:
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareImageFile(imagePath, sp);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareBitmap(imageData, sp);
                } else {
                    shareImageFile("", sp);
                }
                break;
            case Platform.SHARE_WEBPAGE:
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareWebpageFile(imagePath, webUrl, sp);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareWebpageBitmap(imageData, webUrl, sp);
                } else {
                    shareWebpageFile("", webUrl, sp);
                }
                break;
            case Platform.SHARE_MUSIC:
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareMusicFile(imagePath, musicUrl, webUrl, sp);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareMusicBitmap(imageData, musicUrl, webUrl, sp);
                } else {
                    shareMusicFile("", musicUrl, webUrl, sp);
                }
                break;
            case Platform.SHARE_VIDEO:
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareVideoFile(imagePath, webUrl, sp);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareVideoBitmap(imageData, webUrl, sp);
                } else {
                    shareVideoFile("", webUrl, sp);
                }
                break;
            case Platform.SHARE_APPS:
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareAppFile(filePath, extInfo, imagePath, sp);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareAppBitmap(filePath, extInfo, imageData, sp);
                } else {
                    shareAppFile(filePath, extInfo, "", sp);
                }
                break;
            case 7:
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    shareEmojiFile(filePath, imagePath, sp);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareEmojiBitmap(filePath, imageData, sp);
                } else {
                    shareEmojiFile(filePath, "", sp);
                }
                break;
            case 8:
                if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                    shareFile(filePath, sp);
                } else if (imageData != null && !imageData.isRecycled()) {
                    shareFileBitmap(imageData, sp);
                } else {
                    shareFile("", sp);
                }
                break;
            default:
                // checkShareParams has already rejected types outside 1 to 8, but type 6 still
                // reaches this branch if dispatchShare runs without that check. The error is
                // reported under this.action, not ACTION_SHARE.
                notifyError(this.action, ErrorCodeEnum.SHARE_FAIL, STRINGS[0] + sp.getShareType());
        }
    }

    private void shareImageFile(String imagePath, ShareParams sp) {
        ImageMessage msg = new ImageMessage();
        // Paths starting with STRINGS[17] are copied into the SD cache when the card state allows,
        // and the copy's path is sent. If no copy exists afterwards, or the card state is false,
        // at most 524288 bytes (512 KiB) of the file are embedded instead. Paths without the
        // prefix are sent as they are.
        if (imagePath.startsWith(STRINGS[17])) {
            if (DeviceInfo.getInstance().getSdcardState()) {
                // Copy into the SD cache so the receiving app can read the file
                File srcFile = new File(imagePath);
                File dstFile = new File(FileUtils.getSdCachePath(), srcFile.getName());
                FileUtils.copyFile(imagePath, FileUtils.getSdCachePath(), srcFile.getName());
                if (dstFile.exists()) {
                    msg.imagePath = dstFile.getAbsolutePath();
                } else {
                    msg.imageData = MediaReader.readFileLimited(imagePath, 524288L);
                }
            } else {
                msg.imageData = MediaReader.readFileLimited(imagePath, 524288L);
            }
        } else {
            msg.imagePath = imagePath;
        }
        sendMessage(msg, sp, null);
    }

    /**
     * The bitmap is encoded as PNG in memory, and the whole byte array is placed in the message
     * with no size cap. Any size rule is left to the message's checkArgs in sendMessage.
     */
    private void shareBitmap(Bitmap bm, ShareParams sp) throws IOException {
        ImageMessage msg = new ImageMessage();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        baos.flush();
        baos.close();

        msg.imageData = baos.toByteArray();
        sendMessage(msg, sp, null);
    }

    private void shareText(String content, ShareParams sp) {
        TextMessage msg = new TextMessage();
        msg.text = content;
        sendMessage(msg, sp, null);
    }

    /**
     * The page URL becomes the message body, and the thumbnail bytes come from the image file. An
     * empty thumbPath is passed straight through to MediaReader.
     */
    private void shareWebpageFile(String thumbPath, String url, ShareParams sp) {
        EmojiMessage msg = new EmojiMessage();
        msg.url = url;
        sendMessage(msg, sp, MediaReader.thumbnailFromFile(thumbPath));
    }

    private void shareWebpageBitmap(Bitmap bm, String url, ShareParams sp) {
        EmojiMessage msg = new EmojiMessage();
        msg.url = url;
        sendMessage(msg, sp, MediaReader.thumbnailFromBitmap(bm));
    }

    private void shareMusicFile(String thumbPath, String musicUrl, String url, ShareParams sp) {
        MusicMessage msg = new MusicMessage();
        msg.url = url;
        msg.musicUrl = musicUrl;

        sendMessage(msg, sp, MediaReader.thumbnailFromFile(thumbPath));
    }

    private void shareMusicBitmap(Bitmap bm, String musicUrl, String url, ShareParams sp) {
        MusicMessage msg = new MusicMessage();
        msg.url = url;
        msg.musicUrl = musicUrl;
        sendMessage(msg, sp, MediaReader.thumbnailFromBitmap(bm));
    }

    private void shareVideoFile(String thumbPath, String url, ShareParams sp) {
        AppMessage msg = new AppMessage();
        msg.url = url;
        sendMessage(msg, sp, MediaReader.thumbnailFromFile(thumbPath));
    }

    private void shareVideoBitmap(Bitmap bm, String url, ShareParams sp) {
        AppMessage msg = new AppMessage();
        msg.url = url;
        sendMessage(msg, sp, MediaReader.thumbnailFromBitmap(bm));
    }

    /**
     * Follows the same copy-or-embed rule as shareImageFile, but for the content file. The
     * fallback reads the whole file with no size limit, and the thumbnail comes separately from
     * thumPath.
     */
    private void shareEmojiFile(String filePath, String thumPath, ShareParams sp) {
        FileMessage msg = new FileMessage();
        if (filePath.startsWith(STRINGS[17])) {
            if (DeviceInfo.getInstance().getSdcardState()) {
                File srcFile = new File(filePath);
                File dstFile = new File(FileUtils.getSdCachePath(), srcFile.getName());
                FileUtils.copyFile(filePath, FileUtils.getSdCachePath(), srcFile.getName());
                if (dstFile.exists()) {
                    msg.filePath = dstFile.getAbsolutePath();
                } else {
                    msg.fileData = MediaReader.readFile(filePath);
                }
            } else {
                msg.fileData = MediaReader.readFile(filePath);
            }
        } else {
            msg.filePath = filePath;
        }

        sendMessage(msg, sp, MediaReader.thumbnailFromFile(thumPath));
    }

    private void shareEmojiBitmap(String filePath, Bitmap bm, ShareParams sp) {
        FileMessage msg = new FileMessage();
        msg.filePath = filePath;
        sendMessage(msg, sp, MediaReader.thumbnailFromBitmap(bm));
    }

    /**
     * Follows the same copy-or-embed rule for the file path, then attaches extInfo. The thumbnail
     * path only chose this branch in dispatchShare, and no thumbnail bytes are sent.
     */
    private void shareAppFile(String filePath, String extInfo, String thumbPath, ShareParams sp) {
        WebpageMessage msg = new WebpageMessage();
        if (filePath.startsWith(STRINGS[17])) {
            if (DeviceInfo.getInstance().getSdcardState()) {
                File srcFile = new File(filePath);
                File dstFile = new File(FileUtils.getSdCachePath(), srcFile.getName());
                FileUtils.copyFile(filePath, FileUtils.getSdCachePath(), srcFile.getName());
                if (dstFile.exists()) {
                    msg.filePath = dstFile.getAbsolutePath();
                } else {
                    msg.fileData = MediaReader.readFile(filePath);
                }
            } else {
                msg.fileData = MediaReader.readFile(filePath);
            }
        } else {
            msg.filePath = filePath;
        }
        msg.extInfo = extInfo;
        sendMessage(msg, sp, null);
    }

    private void shareAppBitmap(String filePath, String extInfo, Bitmap bm, ShareParams sp) {
        WebpageMessage msg = new WebpageMessage();
        msg.filePath = filePath;
        msg.extInfo = extInfo;
        sendMessage(msg, sp, null);
    }

    /**
     * Stricter than the other copy paths: the cached copy must exist and match the source length.
     * Otherwise a FileNotFoundException naming the destination propagates through dispatchShare to
     * shareInternal, which reports SHARE_FAIL. Without an SD card, at most 524288 bytes are
     * embedded.
     */
    private void shareFile(String filePath, ShareParams sp) throws FileNotFoundException {
        VideoMessage msg = new VideoMessage();
        if (filePath.startsWith(STRINGS[17])) {
            if (DeviceInfo.getInstance().getSdcardState()) {
                File srcFile = new File(filePath);
                File dstFile = new File(FileUtils.getSdCachePath(), srcFile.getName());
                FileUtils.copyFile(filePath, dstFile.getParentFile().getAbsolutePath(), dstFile.getName());
                if (dstFile.exists() && dstFile.length() == srcFile.length()) {
                    msg.filePath = dstFile.getAbsolutePath();
                } else {
                    throw new FileNotFoundException(dstFile.getAbsolutePath());
                }
            } else {
                msg.fileData = MediaReader.readFileLimited(filePath, 524288L);
            }
        } else {
            msg.filePath = filePath;
        }
        // The thumbnail is made from the shared file itself, not from a separate image.
        sendMessage(msg, sp, MediaReader.thumbnailFromFile(filePath));
    }

    /**
     * Encodes the bitmap as PNG for the content and also derives the thumbnail from the same
     * bitmap. An IOException from the stream propagates to shareInternal.
     */
    private void shareFileBitmap(Bitmap bm, ShareParams sp) throws IOException {
        VideoMessage msg = new VideoMessage();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        baos.flush();
        baos.close();

        msg.fileData = baos.toByteArray();
        sendMessage(msg, sp, MediaReader.thumbnailFromBitmap(bm));
    }

    /**
     * Validates in two stages, first the message's own checkArgs and then the assembled request's
     * checkRequest. The first failing stage is reported under this.action, and nothing is
     * launched.
     */
    private void sendMessage(ShareMessage msg, ShareParams sp, byte[] thumbData) {
        ErrorCodeEnum err = msg.checkArgs();
        if (err != ErrorCodeEnum.OK) {
            notifyError(this.action, err);
        } else {
            ShareRequest data = new ShareRequest(msg);
            data.text = sp.getText();
            data.title = sp.getTitle();
            data.sdkVersion = platform.getVcode();
            data.thumbData = thumbData;
            err = data.checkRequest();
            if (err != ErrorCodeEnum.OK) {
                notifyError(this.action, err);
            } else {
                Bundle bundle = BundleBuilder.build(data);
                String content = STRINGS[2] + this.appId;
                String packageName = STRINGS[8];
                String className = STRINGS[10];
                Intent intent = new Intent();
                intent.setClassName(packageName, className);
                // The id is recorded before the launch, so a reply can be matched even if it
                // arrives quickly. If startActivity throws, the entry stays in the map, and the
                // exception reaches shareInternal's catch.
                String requestId = UUID.randomUUID().toString();
                this.pendingRequests.put(requestId, Integer.valueOf(Platform.ACTION_SHARE));
                bundle.putString(STRINGS[6], requestId);
                bundle.putInt(STRINGS[3], sp.getScence());
                // The value 2 here, against 1 in authInternal, is the one extra by which the share
                // and authorization intents differ in type. The scene value from the params is
                // passed through without checking.
                bundle.putInt(STRINGS[9], 2);
                intent.putExtras(bundle);
                String appPackage = this.context.getPackageName();
                intent.putExtra(STRINGS[7], platform.getVcode());
                intent.putExtra(STRINGS[1], appPackage);
                intent.putExtra(STRINGS[4], content);
                byte[] signature = buildSignature(content, platform.getVcode(), appPackage);
                intent.putExtra(STRINGS[5], signature);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                this.context.startActivity(intent);
            }
        }
    }
}
