/*
 * Plugs QZone into the AbsPlatform contract. Share checks and sharing are delegated to
 * QZoneHelper, obtained with this platform on each call. The authorize, follow and user-info hooks
 * do nothing, and checkAuthorize and hasShareCallback report false.
 */
package cn.jiguang.share.qqmodel;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.ShareParams;

/**
 * The QZone platform: shares through the QQ app (QZoneHelper). Authorization and user info are
 * not supported.
 */
public class QZone extends AbsPlatform {
    /**
     * The simple class name, "QZone". It serves both as the platform name and as the config
     * section that getAppId reads.
     */
    public static final String Name = QZone.class.getSimpleName();

    public QZone(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return Name;
    }

    /** The AppId of the QZone config section. */
    public String getAppId() {
        return JShareInterface.getFieldByName(Name, "AppId");
    }

    public void init(String tag) {
    }

    public int getVcode() {
        return 0;
    }

    public int getType() {
        return 3;
    }

    /**
     * Only checks that the QQ package is installed, since no version comparison is made here; any
     * installed version passes, and a missing package yields false.
     */
    @Override
    public boolean isClientValid() {
        try {
            context.getPackageManager().getPackageInfo(QqVersionChecker.QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected void doAuthorize(String[] permissions) {
    }

    public void follow(String uid) {
    }

    protected void userInfor(String uid) {
    }

    public void setNetworkDevinfo() {
    }

    /**
     * Returns false for any type and code, so callers never see this platform as authorized.
     */
    public boolean checkAuthorize(int type, Object code) {
        return false;
    }

    protected void doShare(ShareParams shareParams) {
        QZoneHelper.getInstance(this).doShare(shareParams);
    }

    protected boolean checkShareParams(ShareParams shareParams) {
        return QZoneHelper.getInstance(this).checkShareParams(shareParams);
    }

    public boolean hasShareCallback() {
        return false;
    }
}
