/*
 * Base class for one platform's authorize, share and user-info flows. doShare, doAuth and showUser
 * each record an action code in a shared field and then call a subclass hook. Results go back
 * through the platform's action listener by way of the notify methods, which do nothing while no
 * platform is set. Each helper builds its own InnerAuthListener, which sends login-screen
 * callbacks back into this helper's onAuthSuccess, onAuthError and onAuthCancle. saveAccessToken
 * writes a token's fields into the platform's storage.
 */
package cn.jiguang.share.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.PlatformDb;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.model.AccessTokenInfo;

import java.util.HashMap;

public abstract class AuthorizeHelper {
    /**
     * Because this field is static, every instance of every subclass shares the same monitor.
     */
    protected static final Object lock = new Object();
    protected AbsPlatform platform;
    /**
     * Built during construction with this helper, so both constructors get a listener bound to
     * this exact instance.
     */
    protected InnerAuthListener authListener = new InnerAuthListener(this);
    /**
     * Holds the action code from the most recent doShare, doAuth or showUser call, and getAction
     * exposes it to later callbacks.
     */
    protected int action;

    public AuthorizeHelper(AbsPlatform platform) {
        this.platform = platform;
    }

    /**
     * Leaves platform null until setPlatform is called, and until then saveAccessToken and every
     * notify method do nothing.
     */
    public AuthorizeHelper() {}

    public void setPlatform(AbsPlatform platform) {
        this.platform = platform;
    }

    public AbsPlatform getPlatform() {
        return platform;
    }

    protected InnerAuthListener getAuthorizeListener() {
        return authListener;
    }

    public abstract void onActivityResult(Activity activity,
                                          int requestCode, int resultCode, Intent data);

    public abstract void checkUrl(Activity activity, String url);

    public abstract String getAuthorizeUrl();

    public abstract String getRedirectUri();

    public abstract void onAuthSuccess(Bundle uiBundle);

    public abstract void onAuthError(int errCode, Throwable t);

    public abstract void onAuthCancle();

    protected abstract void shareInternal(ShareParams shareParams);

    protected abstract void authInternal(String clickTag);

    protected abstract void getUserInfoInternal();

    protected abstract boolean checkShareParams(ShareParams shareParams);


    public void doShare(ShareParams shareParams) {
        action = Platform.ACTION_SHARE;
        shareInternal(shareParams);
    }

    public void doAuth(String clickTag) {
        action = Platform.ACTION_AUTHORIZING;
        authInternal(clickTag);
    }

    /**
     * The uid argument is not passed on to getUserInfoInternal.
     */
    public void showUser(String uid) {
        action = Platform.ACTION_USER_INFOR;
        getUserInfoInternal();
    }

    /**
     * Nothing is written unless both platform and info are non-null; the openid is stored as the
     * user id.
     */
    public void saveAccessToken(AccessTokenInfo info) {
        if (platform != null && info != null) {
            PlatformDb db = platform.getDb();
            db.putToken(info.getToken());
            db.putExpiresIn(info.getExpiresIn());
            db.putRefreshToken(info.getRefeshToken());
            db.putUserId(info.getOpenid());
        }
    }

    public int getAction() {
        return action;
    }


    /**
     * Wraps msg in a new Throwable so the listener always receives a Throwable, even for a
     * text-only error.
     */
    protected void notifyError(int action, int errCode, String msg) {
        if (platform != null) {
            platform.getPlatActionListener().onError(platform, action, errCode, new Throwable(msg));
        }
    }

    protected void notifyError(int action, int errCode, Throwable t) {
        if (platform != null) {
            platform.getPlatActionListener().onError(platform, action, errCode, t);
        }
    }

    /**
     * A null errorCode is dropped silently; otherwise the enum's code and description go through
     * the String overload.
     */
    protected void notifyError(int action, ErrorCodeEnum errorCode) {
        if (errorCode != null) {
            notifyError(action, errorCode.getCode(), errorCode.getDesc());
        }
    }

    /**
     * Keeps the enum's code but reports msg in place of the enum's own description.
     */
    protected void notifyError(int action, ErrorCodeEnum errorCode, String msg) {
        if (errorCode != null) {
            notifyError(action, errorCode.getCode(), msg);
        }
    }

    protected void notifyComplete(int action, HashMap<String, Object> data) {
        if (platform != null) {
            platform.getPlatActionListener().onComplete(platform, action, data);
        }
    }

    protected void notifyCancel(int action) {
        if (platform != null) {
            platform.getPlatActionListener().onCancel(platform, action);
        }
    }
}
