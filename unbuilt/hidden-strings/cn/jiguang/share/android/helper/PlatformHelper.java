/*
 * Keeps the platform objects and the settings parsed from an XML asset. The constructor starts a
 * HandlerThread and sends message 1 to a ManagerHandler on its looper. reload runs loadConfig and
 * then createPlatforms under the instance lock that the public getters also take. loadConfig
 * stores each start tag's attributes in config under the tag name. For every configured name that
 * matches a PlatformType name, createPlatforms instantiates the listed classes by reflection
 * through their Context constructor, and getPlatform then looks them up by each Platform's
 * getName.
 */
package cn.jiguang.share.android.helper;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.utils.Logger;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PlatformHelper {

    /**
     * Changed only by loadConfig, which never clears it. A repeated tag name replaces the earlier
     * section, and sections from earlier loads stay.
     */
    HashMap<String, HashMap<String, String>> config;
    private ArrayList<Platform> platforms;
    private HashMap<String, Platform> platformsByName;
    private Context context;
    private final HandlerThread thread;
    private Handler handler;
    private String appKey;
    private int flag;

    private static final String[] strings;

    // Strings are stored XOR-masked and decoded once at class load.
    static {
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * Uses the same index-modulo-5 XOR as the other decoders, with this class's own five values.
     * For example, index 12 uses the case-2 value.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public PlatformHelper(Context context, String appKey) {
        // Keeping the application context stops this helper, which owns a long-lived thread, from
        // holding on to an activity.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        platforms = new ArrayList<Platform>();
        config = new HashMap<String, HashMap<String, String>>();
        platformsByName = new HashMap<String, Platform>();
        flag = 0;
        thread = new HandlerThread(strings[3]);
        thread.start();
        handler = new ManagerHandler(PlatformHelper.this, thread.getLooper());
        handler.sendEmptyMessage(1);
    }

    /**
     * Both steps run under the instance lock, so callers of the getters wait instead of seeing the
     * lists half cleared.
     */
    final synchronized void reload() {
        loadConfig();
        createPlatforms();
    }

    final void reset() {
    }

    /**
     * Compares against each PlatformType's name(), not getName(), with an exact, case-sensitive
     * match. Null or empty input returns false.
     */
    public boolean isPlatformType(String platformName){
        if(!TextUtils.isEmpty(platformName)){
            for(PlatformType type : PlatformType.values()) {
                if (null != type && type.name().equals(platformName)){
                    return true;
                }
            }
        }
        return false;
    }

    private void createPlatforms() {

        // With no parsed config, the existing platforms are left in place instead of being
        // cleared.
        if (config == null || config.isEmpty()) {
            return;
        }
        platforms.clear();
        platformsByName.clear();
        // Groups class names by PlatformType.getName(). Several constants that share a name add
        // several classes to one platform, in the order values() returns them.
        HashMap<String,ArrayList<String>> classNamesByPlatform = new HashMap<String,ArrayList<String>>();
        for(PlatformType type : PlatformType.values()) {
            if (null == type) {
                continue;
            }
            String platformName = type.getName();
            ArrayList<String> classNames = classNamesByPlatform.get(platformName);
            if (classNames == null) {
                classNames = new ArrayList<String>();
            }
            classNames.add(type.getClassName());
            classNamesByPlatform.put(platformName, classNames);
        }
        for (Map.Entry<String, HashMap<String, String>> entry : config.entrySet()) {
            if (null == entry) {
                continue;
            }
            String platformName = entry.getKey();
            // Only config sections whose tag name matches a PlatformType name produce platforms.
            // Other sections are only read through the config getters.
            if (TextUtils.isEmpty(platformName) || !classNamesByPlatform.containsKey(platformName)) {
                continue;
            }

            ArrayList<String> classNames = classNamesByPlatform.get(platformName);
            if(classNames == null) {
                continue;
            }
            boolean isFirstFlag = true;
            // At the first class that fails to load or construct, an error is logged and the
            // remaining classes for that platform are skipped. Instances already added stay.
            for(int i = 0; i < classNames.size(); i++) {
                String classPath = classNames.get(i);
                try {
                    Class<?> platformClass = Class.forName(classPath);
                    Constructor<?> constructor = platformClass
                            .getConstructor(new Class[]{Context.class});
                    constructor.setAccessible(true);
                    Object instance = constructor.newInstance(new Object[]{context});
                    if (instance != null) {
                        platforms.add((Platform) instance);
                        if (isFirstFlag) {
                            isFirstFlag = false;
                            // isFirstFlag limits the success log to one line per platform, however
                            // many of its classes load.
                            Logger.dd(strings[3], strings[7] + platformName + strings[8]);
                        }
                    }
                } catch (Throwable t) {
                    Logger.ee(strings[3], platformName + strings[6]+ platformName.toLowerCase() + strings[5]);
                    break;
                }
            }
            // Re-indexes the whole list after each platform, so a later instance with the same
            // getName replaces the earlier one in the map.
            for (Platform p : platforms) {
                platformsByName.put(p.getName(), p);
            }
        }
    }

    public synchronized List<Platform> getPlatforms() {
        // Returns a copy so callers can iterate while reload clears and refills the list.
        return new ArrayList<Platform>(platforms);
    }

    public synchronized Platform getPlatform(String name) {
        return platformsByName.get(name);
    }

    public synchronized String getConfigValue(String configName, String key) {
        HashMap<String, String> cfg = config.get(configName);
        if (cfg != null) {
            return cfg.get(key);
        }
        return null;
    }

    public synchronized HashMap<String, String> getConfigSection(String configName) {
        return config.get(configName);
    }

    private void loadConfig() {
        InputStream assetsStream = null;
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            try {
                // Opens the asset named by strings[4] and falls back to strings[1] if that throws.
                // If the fallback throws too, the outer catch logs it and config keeps what it
                // already held.
                assetsStream = context.getAssets().open(strings[4]);
            } catch (Throwable e) {
                assetsStream = context.getAssets().open(strings[1]);
            }
            // strings[2] is passed as the input encoding.
            parser.setInput(assetsStream, strings[2]);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    // Each start tag, nested or not, becomes its own section. Attribute values are
                    // trimmed but names are not, and text and end tags are ignored.
                    case XmlPullParser.START_TAG:
                        String key = parser.getName();
                        HashMap<String, String> cfg = new HashMap<String, String>();
                        int count = parser.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);

                            cfg.put(name, value.trim());
                        }
                        config.put(key, cfg);
                        break;
                }
                eventType = parser.next();
            }
        } catch (Throwable t) {
            // A parse error stops reading, but sections stored before it stay in config, and
            // reload still runs createPlatforms with them.
            Logger.ee(strings[3], strings[0] + t.getMessage());
        } finally {
            if (assetsStream != null) {
                try {
                    assetsStream.close();
                } catch (Throwable t) {
                }
            }
        }
    }
}
