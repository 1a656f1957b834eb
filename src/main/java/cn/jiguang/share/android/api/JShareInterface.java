/*
 * Static entry point that builds one shared PlatformManager in init and routes platform lookups,
 * config reads and share requests through it. Loading the class prepares the log tag and six error
 * messages and registers ActionHelper with JCoreInterface under the JSHARE sdk type. The other
 * public calls run checkManager first, so before init they log an error and return an empty list,
 * null or false, or report UNFINISHED_INIT. share then checks the platform name in order: empty,
 * rejected by the manager, no Platform returned; each failure reaches the listener with a null
 * platform.
 */
package cn.jiguang.share.android.api;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.SdkType;
import cn.jiguang.share.android.helper.ActionHelper;
import cn.jiguang.share.android.helper.PlatformManager;
import cn.jiguang.share.android.utils.DeviceInfo;
import cn.jiguang.share.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JShareInterface {
    private static final String[] errorMessages;
    private static final String TAG;
    /**
     * Null until init; init builds it only once, so later init calls keep the first manager and
     * its context.
     */
    private static PlatformManager platformManager;

    static {
        TAG = decode("");
        // By use: 0 is logged when init has not run, 1 and 3 surround a platform name, 2 marks an
        // empty name in isClientValid, 4 an invalid platform and 5 an empty name in share.
        String[] messages = new String[6];
        messages[0] = decode("");
        messages[1] = decode("");
        messages[2] = decode("");
        messages[3] = decode("");
        messages[4] = decode("");
        messages[5] = decode("");
        errorMessages = messages;
        JCoreInterface.initAction(SdkType.JSHARE.name(), ActionHelper.class);
    }

    // Restores a string stored XOR-masked in the class file.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 127;
                    break;
                default:
                    mask = 63;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public static void init(Context context) {
        // register runs only when JCoreInterface.init returns true; DeviceInfo setup and manager
        // creation happen either way.
        if (JCoreInterface.init(context, true)) {
            JCoreInterface.register(context);
        }
        DeviceInfo.getInstance().init(context);
        if (platformManager == null) {
            platformManager = new PlatformManager(context, "");
        }
    }

    @Deprecated
    public static void setDebugModel(boolean debug) {
        JCoreInterface.setDebugMode(debug);
    }

    public static void setDebugMode(boolean debug) {
        JCoreInterface.setDebugMode(debug);
    }

    private static Platform getPlatform(String name) {
        if (checkManager()) {
            return platformManager.getPlatform(name);
        }
        return null;
    }

    /**
     * Never returns null: before init or with no platforms the list is empty, and null platforms
     * are skipped.
     */
    public static List<String> getPlatformList() {
        List<String> platformList = new ArrayList();
        if (checkManager()) {
            List<Platform> platforms = platformManager.getPlatforms();
            if (platforms != null && !platforms.isEmpty()) {
                for (Platform platform : platforms) {
                    if (platform != null) {
                        platformList.add(platform.getName());
                    }
                }
            }
        }
        return platformList;
    }

    private static HashMap<String, String> getDataByName(String name) {
        if (checkManager()) {
            return platformManager.getConfig(name);
        }
        return null;
    }

    private static boolean checkManager() {
        if (platformManager == null) {
            Logger.e(TAG, errorMessages[0]);
            return false;
        }
        return true;
    }

    /**
     * Null before init; otherwise whatever the manager holds for that platform and key.
     */
    public static String getFieldByName(String name, String key) {
        if (checkManager()) {
            return platformManager.getConfigValue(name, key);
        }
        return null;
    }

    public static boolean isClientValid(String platformName) {
        // The empty-name check comes before any init check; before init a non-empty name logs
        // errorMessages[0], then the not-found message, and returns false.
        if (TextUtils.isEmpty(platformName)) {
            Logger.e(TAG, errorMessages[2]);
            return false;
        }
        Platform platform = getPlatform(platformName);
        if (platform == null) {
            Logger.e(TAG, errorMessages[1] + platformName + errorMessages[3]);
            return false;
        }
        return platform.isClientValid();
    }

    public static void share(String platformName, ShareParams data, PlatActionListener listener) {
        // The init check runs first, so before init even an empty name is reported as
        // UNFINISHED_INIT.
        if (!checkManager()) {
            if (listener != null) {
                listener.onError(null, Platform.ACTION_SHARE, ErrorCodeEnum.UNFINISHED_INIT.getCode(), new Throwable(ErrorCodeEnum.UNFINISHED_INIT.getDesc()));
            }
        } else if (TextUtils.isEmpty(platformName)) {
            Logger.e(TAG, errorMessages[5]);
            if (listener != null) {
                listener.onError(null, Platform.ACTION_SHARE, ErrorCodeEnum.MISS_PLATFORM.getCode(), new Throwable(ErrorCodeEnum.MISS_PLATFORM.getDesc()));
            }
        } else if (platformManager.isValidPlatform(platformName)) {
            Platform platform = getPlatform(platformName);
            if (platform == null) {
                Logger.e(TAG, errorMessages[1] + platformName + errorMessages[3]);
                if (listener != null) {
                    listener.onError(null, Platform.ACTION_SHARE, ErrorCodeEnum.DISABLED_PLATFORM.getCode(), new Throwable(ErrorCodeEnum.DISABLED_PLATFORM.getDesc()));
                }
                return;
            }
            // The listener is attached before share so the errors share raises, such as
            // NOT_INSTALL_APP, reach it; a null listener is passed through unchanged.
            platform.setPlatActionListener(listener);
            platform.share(data);
        } else {
            Logger.e(TAG, errorMessages[4]);
            if (listener != null) {
                listener.onError(null, Platform.ACTION_SHARE, ErrorCodeEnum.INVALID_PLATFORM.getCode(), new Throwable(ErrorCodeEnum.INVALID_PLATFORM.getDesc()));
            }
        }
    }
}
