/*
 * Gathers a snapshot of the running app and device into one lazily created instance. init reads
 * package data, telephony and Wi-Fi identifiers, a digest of the signing certificate, build
 * fields, locale, time zone and screen size, and caches them in fields that the getters return. A
 * random UUID and a first-start timestamp are stored in SharedPreferences through commitString, so
 * they stay the same across launches. soleId is picked last from identifiers already gathered, so
 * getSoleId returns null until init has run. Preference names, keys, permission names and patterns
 * come from the strings table, which the static initializer fills once through decode.
 */
package cn.jiguang.share.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.jiguang.share.android.net.ReflectHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DeviceInfo instance;
    /**
     * Stored by init. checkPermission reads it, so it needs init to have run first with a non-null
     * context.
     */
    private Context context;
    /**
     * Set only as the last step of init, so later init calls return at once. setInit(false) lets
     * init run again. Being transient keeps it out of Java serialization.
     */
    private transient AtomicBoolean initialized = new AtomicBoolean(false);
    private String appName;
    private String pkgName;
    private String signature;
    private String osRelease;
    private String model;
    private String baseband;
    private String device;
    private String imei;
    private String netType;
    private int versionCode;
    private String versionName;
    /**
     * Generated on the first run and read back from preferences after that, so it is never empty
     * once init has finished.
     */
    private String uuid;
    private String soleId;
    private String os;
    private String osVersion;
    private String timezone;
    private String language;
    /**
     * Holds the package's firstInstallTime in milliseconds as a decimal string.
     */
    private String installTime;
    /**
     * Holds System.currentTimeMillis from the first init that found no stored value. Later runs
     * reuse the stored string.
     */
    private String firstStartTime;
    private SharedPreferences preferences;
    private int width;
    private int height;
    private String androidId;
    private String macAddress;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public void init(Context context) {
        if (initialized.get() || context == null) {
            return;
        }
        this.context = context;
        // Preferences are opened before the UUID lookup because commitString does nothing while
        // preferences is null.
        preferences = context.getSharedPreferences(strings[2], Context.MODE_PRIVATE);
        uuid = preferences.getString(strings[11], "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            commitString(strings[11], uuid);
        }
        firstStartTime = preferences.getString(strings[6], "");
        if (TextUtils.isEmpty(firstStartTime)) {
            firstStartTime = System.currentTimeMillis() + "";
            commitString(strings[6], firstStartTime);
        }
        // getAppInfo returns null when the package lookup fails, and appName then stays null.
        ApplicationInfo applicationInfo = getAppInfo(context);
        if (null != applicationInfo) {
            appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        }
        loadPackageInfo(context);
        // getImei gives an empty string when the phone-state permission is missing or the id can't
        // be read.
        imei = getImei(context);
        macAddress = readMacAddress(context, "");
        // Returns null when this package is not found among the installed packages, and signature
        // then stays null.
        String appSignature = getAppSignature(context);

        if (!TextUtils.isEmpty(appSignature)) {
            signature = md5(appSignature);
        }
        pkgName = context.getPackageName();
        osRelease = Build.VERSION.RELEASE;
        language = context.getResources().getConfiguration().locale.getLanguage();
        // The false argument gives the standard-time short name, even while daylight time is in
        // effect.
        timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        // The SDK level is stored as text, for example 23 becomes "23".
        osVersion = "" + Build.VERSION.SDK_INT;
        os = strings[8];
        model = Build.MODEL;
        device = Build.DEVICE;
        // Reads a value through the reflective two-string getter. strings[7] is returned when the
        // lookup fails.
        baseband = invokeReflectiveString(context, strings[10], strings[7]);
        try {
            // When this throws, androidId keeps its previous value, which is null on the first
            // init.
            androidId = Settings.Secure.getString(context.getContentResolver(), strings[9]);
        } catch (Exception e) {
            // keep the previous value; an empty one is normalised below
        }
        // Null becomes empty, so resolveSoleId and toString see "" instead of null.
        if (TextUtils.isEmpty(androidId)) {
            androidId = "";
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm != null) {
            width = dm.widthPixels;
            height = dm.heightPixels;
        }
        // Runs after every source above is filled, because it reads macAddress, imei, androidId
        // and uuid.
        soleId = resolveSoleId();
        // A throw earlier in init leaves the flag false, so init can be tried again.
        initialized.set(true);
    }

    /**
     * Returns the first non-empty value in this order: MAC, IMEI, Android id, UUID. For example,
     * with MAC "" and IMEI "" but Android id "abc", the result is "abc". The UUID is never empty
     * after init, so the result isn't either.
     */
    private String resolveSoleId() {
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        return uuid;
    }

    public String getAppname() {
        return appName;
    }

    public void setAppname(String appname) {
        appName = appname;
    }


    public String getPkgname() {
        return pkgName;
    }

    public void setPkgname(String pkgname) {
        pkgName = pkgname;
    }

    public String getOsRelease() {
        return osRelease;
    }

    public void setOsRelease(String osRelease) {
        this.osRelease = osRelease;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBaseband() {
        return baseband;
    }

    public void setBaseband(String baseband) {
        this.baseband = baseband;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAndroid_id() {
        return androidId;
    }

    public void setAndroid_id(String androidId) {
        this.androidId = androidId;
    }

    public String getMac_address() {
        return macAddress;
    }

    public void setMac_address(String mac_address) {
        macAddress = mac_address;
    }

    public String getNetType() {
        return netType;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isInit() {
        return initialized.get();
    }

    public void setInit(boolean init) {
        initialized.set(init);
    }

    public SharedPreferences getmSharedPreferences() {
        return preferences;
    }

    public void setmSharedPreferences(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
    }

    public String getSoleId() {
        return soleId;
    }

    public void setSoleId(String soleId) {
        this.soleId = soleId;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getInstallTime() {
        return installTime;
    }

    public void setInstallTime(String installTime) {
        this.installTime = installTime;
    }

    public String getFirstStartTime() {
        return firstStartTime;
    }

    public void setFirstStartTime(String firstStartTime) {
        this.firstStartTime = firstStartTime;
    }

    /**
     * Logs and returns null when the package manager doesn't know this package name.
     */
    private static ApplicationInfo getAppInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(strings[2], strings[5], e);
        }
        return null;
    }

    /**
     * versionCode, versionName and installTime are assigned before the length check. If
     * versionName is null, the check throws, the exception is only logged, and those three keep
     * the values already set. A 35-character name is cut to its first 30.
     */
    private void loadPackageInfo(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            installTime = packageInfo.firstInstallTime + "";
            if (versionName.length() > 30) {
                versionName = versionName.substring(0, 30);
            }

        } catch (Exception e) {
            Logger.d(strings[2], strings[3]);
        }
    }

    /**
     * Removes every match of the pattern in strings[4]. Null or empty input returns "". The
     * pattern is compiled again on each call.
     */
    public static String filterSpecialCharacter(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String regEx = strings[4];
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(value);
        return m.replaceAll("");
    }

    /**
     * Scans every installed package for this app's name and returns the character form of its
     * first signature.
     */
    private String getAppSignature(Context context) {
        List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        Iterator iterator = apps.iterator();
        while (iterator.hasNext()) {
            PackageInfo packageInfo = (PackageInfo) iterator.next();
            if (packageInfo.packageName.equals(context.getPackageName())) {
                return packageInfo.signatures[0].toCharsString();
            }
        }
        return null;
    }

    public Map<String, String> toMap() {
        return new HashMap<>();
    }

    public JSONObject toJson() {
        return new JSONObject();
    }

    /**
     * Does nothing before init has opened preferences. apply stores the value asynchronously, so a
     * read straight after the call can't count on disk being updated.
     */
    public void commitString(String key, String value) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    @Override
    public String toString() {
        // Each label from the strings table comes before its field value. String fields are
        // followed by a quote character, and ints are not.
        return strings[41] + appName + '\''
                + strings[21] + pkgName + '\''
                + strings[40] + signature + '\''
                + strings[29] + osRelease + '\''
                + strings[42] + model + '\''
                + strings[25] + baseband + '\''
                + strings[26] + device + '\''
                + strings[36] + width
                + strings[39] + height
                + strings[35] + androidId + '\''
                + strings[31] + imei + '\''
                + strings[37] + macAddress + '\''
                + strings[27] + netType + '\''
                + strings[22] + versionCode
                + strings[23] + versionName + '\''
                + strings[28] + uuid + '\''
                + strings[20] + soleId + '\''
                + strings[34] + os + '\''
                + strings[38] + osVersion + '\''
                + strings[24] + timezone + '\''
                + strings[33] + language + '\''
                + strings[32] + installTime + '\''
                + strings[30] + firstStartTime + '\''
                + '}';
    }

    /**
     * Returns "" when the permission is not granted, getDeviceId returns null, or a
     * SecurityException is thrown.
     */
    public static String getImei(Context context) {
        String imei = "";
        if (hasPhoneStatePermission(context)) {
            // The service name comes from strings[44], and the result is cast to TelephonyManager.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(strings[44]);
            try {
                String deviceId = telephonyManager.getDeviceId();
                if (deviceId != null) {
                    imei = deviceId;
                }
            } catch (SecurityException e) {
            }

        }
        return imei;
    }

    /**
     * Asks the package manager whether this package holds the permission named in strings[43].
     */
    private static boolean hasPhoneStatePermission(Context context) {
        return context.getPackageManager().checkPermission(strings[43], context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 23 the MAC comes from WifiManager, once the permission in strings[16] is held, and
     * defaultMac is returned otherwise. From API 23 the command in strings[14] is run and only its
     * first line is trimmed and kept. Its failures are printed and give "".
     */
    private static String readMacAddress(Context context, String defaultMac) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!hasPermission(context, strings[16])) {
                return defaultMac;
            }
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(strings[15]);
                String macAddress = wifiManager.getConnectionInfo().getMacAddress();
                if (!TextUtils.isEmpty(macAddress)) {
                    return macAddress;
                }
                return defaultMac;
            } catch (Exception e) {
                return defaultMac;
            }
        }

        String macAddress = "";
        String line;
        InputStreamReader ir = null;
        LineNumberReader input = null;
        java.lang.Process pp = null;
        try {
            pp = Runtime.getRuntime().exec(strings[14]);
            ir = new InputStreamReader(pp.getInputStream());
            input = new LineNumberReader(ir);
            // only the first line of the command output is used
            line = input.readLine();
            if (!TextUtils.isEmpty(line)) {
                macAddress = line.trim();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Both readers are closed and the process is destroyed in finally, so this also
            // happens after a failed read.
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (pp != null) {
                pp.destroy();
            }
        }
        return macAddress;
    }

    /**
     * Each char is cast to a byte, so only its low 8 bits are hashed. Each digest byte becomes two
     * hex digits: a value of 10 is below 16, so it gets a leading "0" and appears as "0a". Any
     * exception gives "".
     */
    private static String md5(String string) {
        try {
            MessageDigest md5 = MessageDigest.getInstance(strings[12]);
            char[] chars = string.toCharArray();
            byte[] bytes = new byte[chars.length];
            for (int i = 0; i < chars.length; i++) {
                bytes[i] = (byte) chars[i];
            }
            byte[] digest = md5.digest(bytes);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                int value = (digest[i] & 0xFF);
                if (value < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(value));
            }
            return sb.toString();

        } catch (Exception e) {
            Log.d(strings[2], strings[13]);
            return "";
        }

    }

    /**
     * Loads the class named in strings[1] through the app's class loader and calls its two-String
     * method named in strings[0] with key and defaultString. Passing the Class object as the
     * receiver has no effect on a static method. IllegalArgumentException is rethrown, and any
     * other exception returns defaultString.
     */
    private static String invokeReflectiveString(Context context, String key, String defaultString) {
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class systemProperties = classLoader.loadClass(strings[1]);
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;

            Method method = systemProperties.getMethod(strings[0], paramTypes);
            Object[] params = new Object[2];
            params[0] = new String(key);
            params[1] = new String(defaultString);

            return (String) method.invoke(systemProperties, params);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            return defaultString;
        }
    }

    /**
     * True only when the permission in strings[19] is granted and the storage state equals
     * strings[17]. Any Throwable is logged and gives false.
     */
    public boolean getSdcardState() {
        try {
            return (checkPermission(strings[19]) && strings[17].equals(Environment.getExternalStorageState()));
        } catch (Throwable e) {
            Logger.w(strings[2], strings[18] + e.getMessage());
        }
        return false;
    }

    /**
     * From API 23 the check goes through ReflectHelper. A null result or any Throwable counts as
     * denied. Below 23 the package manager is asked for the package name that init stored.
     */
    public boolean checkPermission(String permission) {
        int check = PackageManager.PERMISSION_DENIED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ReflectHelper.prepare(strings[46]);
                Integer ret = (Integer) ReflectHelper.invokeStatic(context, strings[45], new Object[]{permission});
                check = ret == null ? PackageManager.PERMISSION_DENIED : ret;
            } catch (Throwable e) {
                Logger.d(strings[2], strings[47] + e.getMessage());
                check = PackageManager.PERMISSION_DENIED;
            }
        } else {
            PackageManager pm = context.getPackageManager();
            check = pm.checkPermission(permission, getPkgname());
        }
        return check == PackageManager.PERMISSION_GRANTED;
    }

    public String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Each call site reads a fixed index, so reordering the entries changes the meaning at every
     * place that uses them.
     */
    private static final String[] strings;

    // Strings are stored XOR-obfuscated and decoded once when the class is loaded.
    static {
        // Six rows of eight give 48 entries, indices 0 to 47. The highest index read elsewhere is
        // 47.
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * Each char is XORed with one of five keys, chosen by its position mod 5. Position 7 gives 7 %
     * 5 = 2, so key 101. The output has the same length as the input, and the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
