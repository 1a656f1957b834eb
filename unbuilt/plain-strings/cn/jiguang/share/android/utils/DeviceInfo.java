/*
 * Gathers details of the host app and device (package, version, signature digest, OS, screen size,
 * locale, hardware identifiers) into one shared DeviceInfo object that init(Context) fills once.
 * init keeps a random UUID and a first-start timestamp in a private SharedPreferences file so both
 * survive restarts. It then fills the other fields through the static helpers and derives soleId
 * from the first non-empty value among the MAC, IMEI, Android ID and UUID. Until init has run,
 * fields hold null or zero unless a setter has filled them. checkPermission and getSdcardState use
 * the stored context, so they also depend on init having run.
 */
package cn.jiguang.share.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.jiguang.share.android.net.Reflector;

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
	private String appname;
	private String pkgname;
	private String signature;
	private String osRelease;
	private String model;
	private String baseband;
	private String device;
	private int width;
	private int height;
	private String imei;
	private String android_id;
	private String mac_address;
	private String netType;
	private int versionCode;
	private String versionName;
	private String uuid;
	private String soleId;//wifi mac>imei>android_id>uuid
	private String os;//操作系统
	private String osVersion;//操作系统版本
	private String timezone;//时区
	private String language;//语言
	private String installTime;
	private String firstStartTime;
	private SharedPreferences preferences;
	/**
	 * Guards init so it gathers data only once; it is set only after every field is filled, so
	 * isInit never reports true for a half-filled object.
	 */
	private transient AtomicBoolean initialized = new AtomicBoolean(false);
	/**
	 * Created on the first getInstance call; later calls return this same object.
	 */
	private static DeviceInfo instance;
	private Context context;
	
	private DeviceInfo() {
	}

	public static DeviceInfo getInstance() {
		if (instance == null) {
			instance = new DeviceInfo();
		}
		return instance;
	}

	/**
	 * A second call is ignored even with a different context, and a null context leaves the object
	 * uninitialized so a later call can still run.
	 */
	public void init(Context ctx) {
		if (initialized.get() || ctx == null) {
			return;
		}
		context = ctx;
		// Must come before the first commitString, which silently does nothing while preferences
		// is null.
		preferences = ctx.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		uuid = preferences.getString("JShare_UUID", "");
		// The empty default marks a first run, so a fresh UUID is generated and stored; later runs
		// reuse the stored one.
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			commitString("JShare_UUID", uuid);
		}

		firstStartTime = preferences.getString("JShare_firstStartTime", "");
		if (TextUtils.isEmpty(firstStartTime)) {
			// Stored as the decimal string of epoch milliseconds and only written when no value
			// exists yet, so it keeps the very first start.
			firstStartTime = System.currentTimeMillis() + "";
			commitString("JShare_firstStartTime", firstStartTime);
		}

		ApplicationInfo applicationInfo = getAppInfo(ctx);
		if (null != applicationInfo) {
			appname = ctx.getPackageManager().getApplicationLabel(applicationInfo).toString();
		}

		loadPackageInfo(context);
		imei = getImei(context);
		mac_address = getMacAddress2(ctx, "");
		// readSignature returns null when the own package is not found, and signature then stays
		// null; otherwise it holds the MD5 hex of the signature text.
		String sig = readSignature(context);
		if (!TextUtils.isEmpty(sig)) {
			signature = md5(sig);
		}
		pkgname = ctx.getPackageName();
		osRelease = android.os.Build.VERSION.RELEASE;
		language = ctx.getResources().getConfiguration().locale.getLanguage();
		// Uses the short, non-daylight display name of the default zone.
		timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
		osVersion = "" + android.os.Build.VERSION.SDK_INT;
		os = "Android";
		model = android.os.Build.MODEL;
		device = android.os.Build.DEVICE;
		// Falls back to the literal "baseband" when the system property cannot be read.
		baseband = getSystemProperty(ctx, "gsm.version.baseband", "baseband");
		try {
			// Failures are swallowed and a null result is normalized to "" below, so android_id is
			// never null after init.
			android_id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		if (TextUtils.isEmpty(android_id)) {
			android_id = "";
		}

		DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
		if (displayMetrics != null) {
			width = displayMetrics.widthPixels;
			height = displayMetrics.heightPixels;
		}
		// Must run after mac_address, imei, android_id and uuid are set, since it only reads those
		// fields.
		soleId = computeSoleId();
		initialized.set(true);
	}
	
	/**
	 * Returns the first non-empty value in priority order. For example, on API 23+ with no wlan0
	 * address and no READ_PHONE_STATE grant, both mac_address and imei are "", so android_id is
	 * used. uuid is non-empty after init, so the result is non-empty there.
	 */
	private String computeSoleId() {
		if(!TextUtils.isEmpty(mac_address)) {
			return mac_address;
		}else if(!TextUtils.isEmpty(imei)) {
			return imei;
		}else if(!TextUtils.isEmpty(android_id)) {
			return android_id;
		}else {
			return uuid;
		}
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getPkgname() {
		return pkgname;
	}

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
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
		return android_id;
	}

	public void setAndroid_id(String android_id) {
		this.android_id = android_id;
	}

	public String getMac_address() {
		return mac_address;
	}

	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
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

	/**
	 * Setting false lets the next init call gather everything again; the UUID and first-start time
	 * are still read back from preferences.
	 */
	public void setInit(boolean isInit) {
		this.initialized.set(isInit);
	}

	public SharedPreferences getmSharedPreferences() {
		return preferences;
	}

	public void setmSharedPreferences(SharedPreferences mSharedPreferences) {
		this.preferences = mSharedPreferences;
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
	 * Returns null when the package lookup fails; init then leaves appname null.
	 */
	private static ApplicationInfo getAppInfo(Context ctx) {
		try {
			return ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("DeviceInfo", "Unexpected: failed to get current application info", e);
			return null;
		}
	}

	/**
	 * Fills versionCode, versionName and installTime in that order. If versionName is null, its
	 * length check throws and is caught, so the two values set before it keep their values. Names
	 * longer than 30 characters keep their first 30, so a 35-character name loses its last 5.
	 */
	private void loadPackageInfo(Context ctx) {
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
			installTime = pi.firstInstallTime + "";
			int maxLength = 30;
			if (versionName.length() > maxLength) {
				versionName = versionName.substring(0, maxLength);
			}
		} catch (Exception e) {
			Logger.d("DeviceInfo", "NO versionCode or versionName defined in manifest.");
		}
	}

	/**
	 * Removes every run of characters other than word characters, #, $, @, hyphen and the CJK
	 * ideograph range; for example "a b!c" becomes "abc". Null or empty input gives "".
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
	 * Scans every installed package with signatures requested and returns the character form of
	 * the first signature of the own package, or null when no entry matches.
	 */
	private String readSignature(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
		for (PackageInfo packageInfo : packageInfos) {
			if (packageInfo.packageName.equals(ctx.getPackageName())) {
				return packageInfo.signatures[0].toCharsString();
			}
		}
		return null;
	}

	public Map<String, String> toMap() {
		return new HashMap<String, String>();
	}

	public JSONObject toJson() {
		return new JSONObject();
	}

	/**
	 * 用apply提交数据
	 */
	public void commitString(String key, String value) {
		// apply writes to disk in the background, so the in-memory preferences see the value at
		// once.
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.apply();
		}
	}

	@Override
	public String toString() {
		return "DeviceInfo{" +
				"appname='" + appname + '\'' +
				", pkgname='" + pkgname + '\'' +
				", signature='" + signature + '\'' +
				", osRelease='" + osRelease + '\'' +
				", model='" + model + '\'' +
				", baseband='" + baseband + '\'' +
				", device='" + device + '\'' +
				", width=" + width +
				", height=" + height +
				", android_id='" + android_id + '\'' +
				", imei='" + imei + '\'' +
				", mac_address='" + mac_address + '\'' +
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

	/**
	 * Never returns null: a missing READ_PHONE_STATE grant, a SecurityException or a null device
	 * id all give "".
	 */
	public static String getImei(Context context) {
		if (hasPhoneStatePermission(context)) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				String imeiStr = tm.getDeviceId();
				return (imeiStr != null ? imeiStr : "");
			} catch (SecurityException e) {
				return "";
			}
		}
		return "";
	}

	/**
	 * Asks the PackageManager whether this package holds the permission, rather than checking at
	 * runtime through the context.
	 */
	private static boolean hasPhoneStatePermission(Context context) {
		int result = context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName());
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	private static boolean hasPermission(Context context, String permission) {
		int result = context.getPackageManager().checkPermission(permission, context.getPackageName());
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	/**
	 * Below API 23 the MAC is read from WifiInfo, which needs ACCESS_WIFI_STATE; a missing grant,
	 * an empty value or any exception gives def. On API 23 and later def is ignored and the result
	 * is the trimmed first line of the sysfs file, or "" on failure.
	 */
	private static String getMacAddress2(Context context, String def) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (!hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
				return def;
			}
			try {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiinfo = wm.getConnectionInfo();
				String macAddress = wifiinfo.getMacAddress();
				return !TextUtils.isEmpty(macAddress) ? macAddress : def;
			} catch (Exception e) {
			}
			return def;
		} else {
			// From Android 6.0 the WifiInfo MAC is masked, so read it from sysfs
			String mac = "";
			InputStreamReader in = null;
			LineNumberReader input = null;
			Process pro = null;
			try {
				String cmd = "cat /sys/class/net/wlan0/address";
				// Runs cat as a child process and reads its standard output line by line.
				pro = Runtime.getRuntime().exec(cmd);
				in = new InputStreamReader(pro.getInputStream());
				input = new LineNumberReader(in);
				String line = input.readLine();
				if (!TextUtils.isEmpty(line)) {
					mac = line.trim();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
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
				if (pro != null) {
					pro.destroy();
				}
			}
			return mac;
		}
	}

	/**
	 * Each char is cast to a byte, keeping only its low 8 bits, before hashing. Each of the 16
	 * digest bytes becomes two lowercase hex digits, giving 32 characters; any exception gives "".
	 */
	private static String md5(String string) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			char[] charArray = string.toCharArray();
			byte[] byteArray = new byte[charArray.length];
			for (int i = 0; i < charArray.length; i++) {
				byteArray[i] = (byte) charArray[i];
			}
			byte[] md5Bytes = md.digest(byteArray);
			StringBuffer hexValue = new StringBuffer();
			for (int i = 0; i < md5Bytes.length; i++) {
				int val = md5Bytes[i] & 0xff;
				// Pads single-digit values, so byte 0x0a (val 10) becomes "0a" and not "a",
				// keeping each byte at two characters.
				if (val < 16) {
					hexValue.append("0");
				}
				hexValue.append(Integer.toHexString(val));
			}
			return hexValue.toString();
		} catch (Exception e) {
			Log.d("DeviceInfo", "Get MD5 error");
		}
		return "";
	}

	/**
	 * Calls the hidden static android.os.SystemProperties.get(String, String) by reflection,
	 * passing the class as the receiver because the method is static. An IllegalArgumentException
	 * is rethrown to the caller, and any other failure returns def.
	 */
	private static String getSystemProperty(Context ctx, String propName, String def) {
		String ret = def;
		try {
			ClassLoader cl = ctx.getClassLoader();
			Class spClass = cl.loadClass("android.os.SystemProperties");
			Method method = spClass.getMethod("get", new Class[] { String.class, String.class });
			ret = (String) method.invoke(spClass, new Object[] { new String(propName), new String(def) });
		} catch (IllegalArgumentException iex) {
			throw iex;
		} catch (Exception e) {
			ret = def;
		}
		return ret;
	}

	/**
	 * True only when write-storage permission is granted and external storage is mounted; any
	 * Throwable is logged and gives false.
	 */
	public boolean getSdcardState() {
		try {
			if (checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")
					&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return true;
			}
		} catch (Throwable e) {
			Logger.w("DeviceInfo", "getSdcardState error:" + e.getMessage());
		}

		return false;
	}

	public boolean checkPermission(String permission) {
		int result = PackageManager.PERMISSION_DENIED;
		// On API 23 and later, checkSelfPermission is called on the stored context by reflection;
		// a null result or any Throwable leaves result as DENIED, so the method returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				Reflector.loadClass(Context.class.getName());
				Integer integer = (Integer) Reflector.invokeMethod(context, "checkSelfPermission", new Object[] { permission });
				if (integer != null){
					result = integer;
				}
			} catch (Throwable th) {
				Logger.d("DeviceInfo", "checkPermission error:" + th.getMessage());
			}
		} else {
			// Uses the package name captured by init, so calling this before init passes a null
			// package name.
			result = context.getPackageManager().checkPermission(permission, getPkgname());
		}

		return result == PackageManager.PERMISSION_GRANTED;
	}

	public String getSdcardPath() {
		// Returns the absolute path of the primary external storage directory, whether or not it
		// is currently mounted.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
