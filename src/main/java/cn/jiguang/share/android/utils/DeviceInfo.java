/*
 * Gathers facts about the host app and device into one shared instance: app label, package,
 * version, an MD5 of the signing certificate, OS and build fields, screen size, IMEI, MAC address,
 * Android ID and a random UUID. getInstance hands out that instance and init fills it once. init
 * also keeps the UUID and the first-start time in a private "DeviceInfo" preferences file, so they
 * stay the same across launches. Getters return whatever init or a setter last stored, or null and
 * zero before init. checkPermission, and through it getSdcardState and the FileUtils cache paths,
 * use the context and package name that init stored.
 */
package cn.jiguang.share.android.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static DeviceInfo instance;

    private Context appContext;
    private SharedPreferences prefs;

    /**
     * Set true only at the very end of init, so a run that returns early or throws leaves it false
     * and a later init call starts over.
     */
    private transient AtomicBoolean initialized = new AtomicBoolean(false);

    private String appName;
    private String pkgName;
    private String signature;
    private String osRelease;
    private String model;
    private String baseband;
    private String device;
    private int width;
    private int height;
    private String imei;

    private String androidId;
    private String macAddress;
    private String netType;

    private int versionCode;
    private String versionName;

    /**
     * Chosen by computeSoleId once every candidate identifier has been collected.
     */
    private String soleId;
    private String uuid;
    private String os;
    private String osVersion;
    private String timezone;
    private String language;
    /**
     * Holds PackageInfo.firstInstallTime in milliseconds as a decimal string, filled by
     * loadPackageInfo.
     */
    private String installTime;
    /**
     * Decimal string of System.currentTimeMillis from the first init on this install, read back
     * from preferences on later launches.
     */
    private String firstStartTime;


    private DeviceInfo() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * Returns at once when already initialized or when context is null; the context is stored as
     * given and later used by checkPermission.
     */
    public void init(Context context) {
        if (!initialized.get()) {
            if (context == null)
                return;
            appContext = context;

            prefs = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);

            // Reuses the stored UUID and generates and saves a new one only when none is stored,
            // so the value changes only if the app's preferences are cleared.
            uuid = prefs.getString("JShare_UUID", "");
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                commitString("JShare_UUID",uuid);
            }

            firstStartTime = prefs.getString("JShare_firstStartTime", "");
            if (TextUtils.isEmpty(firstStartTime)) {
                firstStartTime = System.currentTimeMillis() + "";
                commitString("JShare_firstStartTime",firstStartTime);
            }

            // appName stays null when getAppInfo cannot find the package.
            ApplicationInfo appInfo = getAppInfo(context);
            if (null != appInfo)
                appName = context.getPackageManager().getApplicationLabel(appInfo).toString();
            loadPackageInfo(context);
            imei = getImei(context);
            // An empty string is the fallback, so computeSoleId can treat "" as meaning no MAC
            // address.
            macAddress = readMacAddress(context, "");
            // signature stays null when no matching package is found, because md5 is then skipped.
            String sign = readSignature(context);
            if (!TextUtils.isEmpty(sign))
                signature = md5(sign);
            pkgName = context.getPackageName();

            osRelease = android.os.Build.VERSION.RELEASE;
            language = context.getResources().getConfiguration().locale.getLanguage();
            // Short display name with daylight saving ignored, for example "GMT+08:00" or a zone
            // abbreviation, depending on the device locale.
            timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
            osVersion = "" + android.os.Build.VERSION.SDK_INT;
            os = "Android";
            model = Build.MODEL;
            device = Build.DEVICE;
            // The literal "baseband" comes back when the system property cannot be read through
            // reflection.
            baseband = getSystemProperty(context, "gsm.version.baseband", "baseband");
            try {
                // Any exception, null or empty result ends up as "", so computeSoleId can fall
                // through to the UUID.
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                androidId = "";
            }
            if (TextUtils.isEmpty(androidId))
                androidId = "";

            // width and height stay 0 if no display metrics are available.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (dm != null) {
                width = dm.widthPixels;
                height = dm.heightPixels;
            }
            // Must run after the MAC address, IMEI, Android ID and UUID are set, since it reads
            // all four.
            soleId = computeSoleId();
            initialized.set(true);
        }
    }

    /**
     * Returns the first non-empty value among MAC address, IMEI and Android ID, and otherwise the
     * UUID, which init always makes non-empty; e.g. MAC "" and IMEI "" with Android ID "abc" gives
     * "abc".
     */
    private String computeSoleId() {
        if (!TextUtils.isEmpty(macAddress))
            return macAddress;
        if (!TextUtils.isEmpty(imei))
            return imei;
        if (!TextUtils.isEmpty(androidId))
            return androidId;
        return uuid;
    }

    public String getAppname() {
        return appName;
    }

    public void setAppname(String appname) {
        this.appName = appname;
    }

    public String getPkgname() {
        return pkgName;
    }

    public void setPkgname(String pkgname) {
        this.pkgName = pkgname;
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

    public void setAndroid_id(String android_id) {
        this.androidId = android_id;
    }

    public String getMac_address() {
        return macAddress;
    }

    public void setMac_address(String mac_address) {
        this.macAddress = mac_address;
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

    public void setInit(boolean inited) {
        this.initialized.set(inited);
    }

    public SharedPreferences getmSharedPreferences() {
        return prefs;
    }

    public void setmSharedPreferences(SharedPreferences mSharedPreferences) {
        this.prefs = mSharedPreferences;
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
     * Looks up this app's own ApplicationInfo and returns null, with an error log, if the package
     * manager does not know the package.
     */
    private static ApplicationInfo getAppInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DeviceInfo", "Unexpected: failed to get current application info", e);
            return null;
        }
    }

    /**
     * Fills versionCode, installTime and versionName in that order; an exception part way, such as
     * a null versionName at the length check, is caught and logged and leaves the fields already
     * assigned in place.
     */
    private void loadPackageInfo(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            this.versionCode = packageInfo.versionCode;
            this.versionName = packageInfo.versionName;
            this.installTime = "" + packageInfo.firstInstallTime;
            // Caps the name at 30 characters, so a 35-character versionName keeps only its first
            // 30.
            if (versionName.length() > 30)
                versionName = versionName.substring(0, 30);
        } catch (Exception e) {
            Logger.d("DeviceInfo", "NO versionCode or versionName defined in manifest.");
        }
    }

    /**
     * Removes every run of characters other than word characters, '#', '$', '@', '-' and CJK
     * ideographs in U+4E00 to U+9FA5, and gives "" for null or empty input; e.g. "a b!c" becomes
     * "abc".
     */
    public static String filterSpecialCharacter(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        Pattern p = Pattern.compile("[^\\w#$@\\-\u4e00-\u9fa5]+");
        Matcher m = p.matcher(value);
        return m.replaceAll("");
    }

    /**
     * Walks all installed packages fetched with GET_SIGNATURES until it finds this app's package,
     * then returns the first signature as toCharsString text; returns null when no match is found.
     */
    private String readSignature(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> appinfo = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo info : appinfo) {
            if (info.packageName.equals(context.getPackageName())) {// 获取包名是自己的应用
                Signature[] signatures = info.signatures;
                return signatures[0].toCharsString();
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
     * Does nothing while prefs is still null; apply writes to disk in the background, and the new
     * value can be read back from prefs straight away.
     */
    public void commitString(String key,String value){
        if(prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key,value);
            editor.apply();
        }
    }



    @Override
    public String toString() {
        return "DeviceInfo{" +
                "appname='" + appName + '\'' +
                ", pkgname='" + pkgName + '\'' +
                ", signature='" + signature + '\'' +
                ", osRelease='" + osRelease + '\'' +
                ", model='" + model + '\'' +
                ", baseband='" + baseband + '\'' +
                ", device='" + device + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", android_id='" + androidId + '\'' +
                ", imei='" + imei + '\'' +
                ", mac_address='" + macAddress + '\'' +
                ", netType='" + netType + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", uuid='" + uuid + '\'' +
                ", soleId='" + soleId + '\'' +
                ", os='" + os + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", timezone='" + timezone + '\'' +
                ", language='" + language + '\'' +
                ", installTime='" + installTime + '\'' +
                ", firstStartTime='" + firstStartTime + '\'' +
                '}';
    }

    //----------------------------------tool----------------------------------------------

    public static String getImei(Context context) {
        // Returns "" when READ_PHONE_STATE is not granted, the device ID is refused (Android 10 on)
        // or none is reported, and never null.
        if (hasPhoneStatePermission(context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                String deviceId = tm.getDeviceId();
                return null != deviceId ? deviceId : "";
            } catch (SecurityException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Asks the package manager whether READ_PHONE_STATE is granted to this package.
     */
    private static boolean hasPhoneStatePermission(Context context) {
        int phone_permission = context.getPackageManager().checkPermission(
                Manifest.permission.READ_PHONE_STATE, context.getPackageName());

        return phone_permission == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasPermission(Context context, String permName) {
        return context.getPackageManager().checkPermission(permName, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 23 it asks WifiManager when ACCESS_WIFI_STATE is granted and returns defaultMac
     * when the permission is missing, the result is empty or the call fails; from API 23 on it
     * reads the wlan0 address file through a cat process and returns "" if that fails.
     */
    private static String readMacAddress(Context context, String defaultMac) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            String macAddress;
            if (!hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {

                return defaultMac;
            } else {
                try {
                    macAddress = (((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).getMacAddress();

                    if (!TextUtils.isEmpty(macAddress)) {
                        return macAddress;
                    }
                } catch (Exception exception) {
                    return defaultMac;
                }
                return defaultMac;
            }
        } else {
            String WifiAddress = "";
            InputStreamReader ir = null;
            LineNumberReader input = null;
            Process pp = null;
            try {
                pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
                ir = new InputStreamReader(pp.getInputStream());
                input = new LineNumberReader(ir);
                String line;
                // Only the first line is read; trim drops the trailing newline and any spaces.
                if ((line = input.readLine()) != null) {
                    if (!TextUtils.isEmpty(line)) {
                        WifiAddress = line.trim();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (ir != null)
                        ir.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Destroying the process also runs when the read fails, so the cat child is not
                // left behind.
                if (pp != null)
                    pp.destroy();
            }
            return WifiAddress;
        }

    }

    /**
     * Each char is cast to a byte, keeping only its low 8 bits, then the digest is rendered as 32
     * lowercase hex digits; any exception is logged and "" is returned.
     */
    private static String md5(String value) {
        String digest = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            char[] chars = value.toCharArray();
            byte[] bytes = new byte[chars.length];
            for (int i = 0; i < chars.length; i++) {
                bytes[i] = (byte) chars[i];
            }
            byte[] md = md5.digest(bytes);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < md.length; i++) {
                int temp = md[i] & 0xff;
                // Pads values 0 to 15 with a leading zero so every byte gives two digits; e.g.
                // byte 0x0a gives temp 10, then "0" plus "a".
                if (temp <= 0xf) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(temp));
            }

            digest = sb.toString();
        } catch (Exception e) {
            Log.d("DeviceInfo", "Get MD5 error");
        }
        return digest;
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(key, default) through reflection and
     * returns defValue when the class or method cannot be reached; an IllegalArgumentException is
     * rethrown to the caller.
     */
    private static String getSystemProperty(Context context, String key, String defValue) {
        String value;
        value = defValue;
        try {
            Class<?> clazz = context.getClassLoader().loadClass("android.os.SystemProperties");

            Method get = clazz.getMethod("get", String.class, String.class);
            Object[] inputs = new Object[]{new String(key), new String(defValue)};
            value = (String) get.invoke(clazz, inputs);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is granted and external storage reports MEDIA_MOUNTED;
     * any Throwable, for example from calling this before init, is logged and gives false.
     */
    public boolean getSdcardState() {
        try {
            return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
        } catch (Throwable e) {
            Logger.w("DeviceInfo", "getSdcardState error:" + e.getMessage());
        }
        return false;
    }

    /**
     * From API 23 it calls Context.checkSelfPermission through ReflectHelper and treats a null
     * result or any error as denied; below that it asks the package manager with the package name
     * init stored, so init must have run first.
     */
    public boolean checkPermission(String permission) {
        int result = PackageManager.PERMISSION_DENIED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ReflectHelper.registerClass("android.content.Context");
                Integer intResult = (Integer) ReflectHelper.callMethod(appContext, "checkSelfPermission", new Object[]{permission});
                result = null == intResult ? PackageManager.PERMISSION_DENIED : intResult;
            } catch (Throwable e) {
                Logger.d("DeviceInfo", "checkPermission error:" + e.getMessage());
            }
        } else {
            result = appContext.getPackageManager().checkPermission(permission, this.getPkgname());
        }

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the primary external storage directory whether or not it is mounted; callers check
     * getSdcardState first.
     */
    public String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

}
