/*
 * Base Platform implementation that keeps a context, a PlatformHelper built for this instance and
 * the PlatformDb taken from that helper, and passes authorize, showUser, followFriend and the
 * actual share work to the helper. share stores the params, reports a START event, then hands off
 * to the helper only when isClientValid or isWebViewEnable is true; both return false here, so
 * unless a subclass overrides one, every share ends in the NOT_INSTALL_APP error. The notify
 * methods send results to whatever listener the helper returns and do nothing when it is null.
 */
package cn.jiguang.share.android.api;

import android.content.Context;

import cn.jiguang.share.android.utils.Logger;
import cn.jiguang.share.android.utils.ReportUtils;

import java.util.HashMap;

public abstract class AbsPlatform implements Platform {

    private static final String TAG;
    protected Context context;
    protected PlatformHelper platformHelper;
    protected PlatformDb platformDb;
    /**
     * Null until the first share; set before the client check, so getShareParams returns the
     * latest params even when that share failed.
     */
    private ShareParams shareParams;
    private static final String toStringPrefix;

    static {
        toStringPrefix = decode("");
        TAG = decode("");
    }

    // Restores a string stored XOR-masked in the class file.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask repeats every five characters, e.g. index 7 gives 7 % 5 = 2 and so mask 22.
            switch (index % 5) {
                case 0:
                    mask = 95;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 22;
                    break;
                case 3:
                    mask = 65;
                    break;
                default:
                    mask = 7;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern hands back the pooled instance, so equal decoded strings are the same object.
        return new String(chars).intern();
    }

    public abstract void init(String name);

    public abstract int getVcode();

    public abstract int getType();

    public Context getContext() {
        return this.context;
    }

    /**
     * The helper is created first with this platform, and platformDb is read from it, so both
     * refer to the helper's db.
     */
    public AbsPlatform(Context context) {
        this.context = context;
        this.platformHelper = new PlatformHelper(context, this);
        this.platformDb = this.platformHelper.getPlatformDb();
    }

    @Override
    public void setPlatActionListener(PlatActionListener listener) {
        this.platformHelper.setActionListener(listener);
    }

    /**
     * Every notify method reads the listener through this getter on each call rather than caching
     * it.
     */
    public PlatActionListener getPlatActionListener() {
        return this.platformHelper.getInnerPlatActionListener();
    }

    public ShareParams getShareParams() {
        return this.shareParams;
    }

    public boolean isAuthValid() {
        return this.platformHelper.isValid();
    }

    @Override
    public boolean isClientValid() {
        // Together with isWebViewEnable this is share's gate; a subclass must return true from one
        // of them for helper.share to run.
        return false;
    }

    public boolean isWebViewEnable() {
        return false;
    }

    protected abstract void doAuthorize(String[] data);

    public abstract void follow(String uid);

    protected abstract void userInfor(String uid);

    public abstract void setNetworkDevinfo();

    public abstract boolean checkAuthorize(int response, Object data);

    @Override
    public final void share(ShareParams params) {
        this.shareParams = params;
        // The START report goes out for every call, including ones that then fail with
        // NOT_INSTALL_APP.
        ReportUtils.reportShareData(this.context, this, ReportUtils.ShareResultEnum.START, params);
        if (isClientValid() || isWebViewEnable()) {
            this.platformHelper.share(params);
        } else {
            Logger.e(TAG, ErrorCodeEnum.NOT_INSTALL_APP.getDesc());
            notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.NOT_INSTALL_APP.getCode(),
                    new Throwable(ErrorCodeEnum.NOT_INSTALL_APP.getDesc()));
        }
    }

    protected abstract void doShare(ShareParams params);

    protected abstract boolean checkShareParams(ShareParams share);

    public void authorize(String[] permissions) {
        this.platformHelper.authorize(permissions);
    }

    public void showUser(String userId) {
        this.platformHelper.showUser(userId);
    }

    public void followFriend(String source) {
        this.platformHelper.followFriend(source);
    }

    public PlatformDb getDb() {
        return this.platformDb;
    }

    public void removeAccount() {
        this.platformDb.removeAccount();
    }

    public abstract boolean hasShareCallback();

    /**
     * The message is wrapped in a new Throwable so listeners always receive a Throwable, whichever
     * overload was used.
     */
    public void notifyError(int action, int code, String err) {
        if (getPlatActionListener() != null) {
            getPlatActionListener().onError(this, action, code, new Throwable(err));
        }
    }

    public void notifyError(int action, int code, Throwable err) {
        if (getPlatActionListener() != null) {
            getPlatActionListener().onError(this, action, code, err);
        }
    }

    /**
     * A null errorCode sends nothing; otherwise its code and description go through the String
     * overload.
     */
    public void notifyError(int action, ErrorCodeEnum errorCode) {
        if (errorCode != null) {
            notifyError(action, errorCode.getCode(), errorCode.getDesc());
        }
    }

    /**
     * errorDetail replaces the enum's own description as the error message.
     */
    public void notifyError(int action, ErrorCodeEnum errorCode, String errorDetail) {
        if (errorCode != null) {
            notifyError(action, errorCode.getCode(), errorDetail);
        }
    }

    public void notifyComplete(int action, HashMap<String, Object> res) {
        if (getPlatActionListener() != null) {
            getPlatActionListener().onComplete(this, action, res);
        }
    }

    public void notifyCancel(int action) {
        if (getPlatActionListener() != null) {
            getPlatActionListener().onCancel(this, action);
        }
    }

    @Override
    public String toString() {
        // Yields toStringPrefix, then getName(), then a closing brace.
        return toStringPrefix + getName() +
                '}';
    }
}
