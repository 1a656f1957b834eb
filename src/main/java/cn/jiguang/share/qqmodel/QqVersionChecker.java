package cn.jiguang.share.qqmodel;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Compares the installed QQ app's version with a version such as "4.5.0".
 */
public class QqVersionChecker {
    static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /** Below 0 when QQ is older than minVersion or not installed, 0 when equal, above 0 when newer. */
    public static int compareVersion(Context context, String minVersion) {
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        if (installed == null) {
            return -1;
        }
        String[] have = installed.split("\\.");
        String[] want = minVersion.split("\\.");
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            int diff = number(have, i) - number(want, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    // The leading digits of one part, 0 when there are none or the part is missing.
    private static int number(String[] parts, int i) {
        int n = 0;
        for (int k = 0; i < parts.length && k < parts[i].length() && Character.isDigit(parts[i].charAt(k)); k++) {
            n = n * 10 + (parts[i].charAt(k) - '0');
        }
        return n;
    }
}
