/*
 * Reports whether the Twitter app package is installed by asking the package manager for it and
 * treating NameNotFoundException as absent.
 */
package cn.jiguang.share.twitter.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class TwitterClientUtils {
    public static final String TWITTER_PACKAGE = "com.twitter.android";

    public static boolean isClientInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(TWITTER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
