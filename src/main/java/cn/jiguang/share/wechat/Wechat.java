/*
 * Connects WeChat to the share platform base class. init reads the AppId and AppSecret configured
 * under this platform's name and passes them, with the context, to the shared WeChatHelper
 * singleton. Authorization, user lookup, share-parameter checks and sharing are each forwarded
 * through helper(). Because the helper is one shared instance, it is bound to this platform before
 * every forwarded call rather than once.
 */
package cn.jiguang.share.wechat;

import android.content.Context;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.ShareParams;

/** WeChat: every action goes to the one WeChatHelper, bound to this platform first. */
public class Wechat extends AbsPlatform {
    public static final String Name = Wechat.class.getSimpleName();

    public Wechat(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return Name;
    }

    @Override
    public void init(String name) {
        // The name argument is ignored; both fields are looked up under Name, the simple class
        // name "Wechat".
        String appId = JShareInterface.getFieldByName(Name, "AppId");
        String appSecret = JShareInterface.getFieldByName(Name, "AppSecret");
        WeChatHelper.getInstance().init(context, appId, appSecret);
    }

    /** The WeChat open-SDK build the requests are sent as: the first that knows mini-programs. */
    @Override
    public int getVcode() {
        return 620756993;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean isClientValid() {
        return WeChatHelper.getInstance().isWeChatInstalled();
    }

    /**
     * Rebinding on each call keeps the singleton pointing at this instance even if another Wechat
     * object was bound after init.
     */
    private WeChatHelper helper() {
        WeChatHelper helper = WeChatHelper.getInstance();
        helper.setPlatform(this);
        return helper;
    }

    @Override
    protected void doAuthorize(String[] permissions) {
        // The requested permissions are ignored; authorization always asks for the
        // "snsapi_userinfo" scope.
        helper().doAuth("snsapi_userinfo");
    }

    @Override
    protected void userInfor(String uid) {
        helper().showUser(uid);
    }

    @Override
    protected boolean checkShareParams(ShareParams shareParams) {
        return helper().checkShareParams(shareParams);
    }

    @Override
    protected void doShare(ShareParams shareParams) {
        helper().doShare(shareParams);
    }

    @Override
    public void follow(String uid) {
    }

    @Override
    public void setNetworkDevinfo() {
    }

    @Override
    public boolean checkAuthorize(int response, Object data) {
        return false;
    }

    @Override
    public boolean hasShareCallback() {
        return true;
    }
}
