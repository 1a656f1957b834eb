/*
 * Wires Twitter into the share framework as a platform that reads a consumer key and secret from
 * configuration and keeps them in a TwitterAuthConfig. Authorization, sharing, share-parameter
 * checks and user lookup are all delegated to the shared TwitterAuthHelper singleton. The
 * constructor binds this platform to that helper. The helper copies the config from the platform
 * on binding only while its own copy is still null.
 */
package cn.jiguang.share.twitter;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.utils.Logger;
import cn.jiguang.share.twitter.utils.TwitterClientUtils;

public class Twitter extends AbsPlatform {
    public static final String Name = Twitter.class.getSimpleName();
    private static final String TAG = Name;
    /**
     * One helper instance serves the whole process, so every Twitter object binds to the same
     * helper.
     */
    private TwitterAuthHelper authHelper = TwitterAuthHelper.getInstance();
    private TwitterAuthConfig authConfig;

    public Twitter(Context context) {
        super(context);
        // Binding also rebuilds the helper's cached token when stored auth is already valid, and
        // picks up authConfig if the helper has none yet.
        authHelper.bindPlatform(this);
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public static String getVersion() {
        return "1.0.dev";
    }

    @Override
    public String getName() {
        return Name;
    }

    public boolean isSupportAuthorize() {
        return true;
    }

    public void init(String tag) {
        String ConsumerKey = JShareInterface.getFieldByName(Name, "ConsumerKey");
        String ConsumerSecret = JShareInterface.getFieldByName(Name, "ConsumerSecret");
        // Missing credentials only log here, and the config is still built with the empty values;
        // the helper's checkShareParams later rejects shares with MISS_APPID or MISS_APPSECRET.
        if (TextUtils.isEmpty(ConsumerKey) || TextUtils.isEmpty(ConsumerSecret)) {
            Logger.ee(getName(), "please make sure the ConsumerKey and ConsumerSecret " +
                    "added by API PlatformConfig.setTwitter(String consumerKey, String consumerSecret) " +
                    "or has config by your JGSahreSDK.xml");
        }
        authConfig = new TwitterAuthConfig(ConsumerKey, ConsumerSecret);

        Logger.d(getName(), tag + "info,consumerKey:" + ConsumerKey);
    }

    public int getVcode() {
        return 0;
    }

    public int getType() {
        return 4;
    }

    public void setNetworkDevinfo() {

    }

    public boolean isWebViewEnable() {
        return true;
    }

    public boolean isSupportWebViewAuthorize() {
        return true;
    }

    @Override
    public boolean isAuthValid() {
        boolean validtoken = super.isAuthValid();
        if (validtoken) {
            // handleAuthResult stores the OAuth token secret in the refresh-token slot, so a token
            // without that secret counts as unauthorized.
            boolean emptySecret = TextUtils.isEmpty(platformDb.getRefreshToken());
            if (emptySecret) {
                return false;
            }
        }
        return validtoken;
    }

    protected void doAuthorize(String[] permissions) {
        // The requested permissions are not passed on to the helper.
        authHelper.doAuth(null);
    }

    public boolean checkAuthorize(int type, Object code) {
        return false;
    }

    protected void doShare(ShareParams shareParams) {
        authHelper.doShare(shareParams);
    }

    protected boolean checkShareParams(ShareParams shareParams) {
        return authHelper.checkShareParams(shareParams);
    }

    public boolean hasShareCallback() {
        return false;
    }

    public void follow(final String targetOpenid) {

    }

    protected void userInfor(String uid) {
        authHelper.showUser(uid);
    }

    public boolean isClientValid() {
        return TwitterClientUtils.isClientInstalled(context);
    }
}
