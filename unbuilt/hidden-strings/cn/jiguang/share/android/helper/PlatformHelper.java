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

    final synchronized void reload() {
        loadConfig();
        createPlatforms();
    }

    final void reset() {
    }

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

        if (config == null || config.isEmpty()) {
            return;
        }
        platforms.clear();
        platformsByName.clear();
        HashMap<String,ArrayList<String>> platformsTypeClass = new HashMap<String,ArrayList<String>>();
        for(PlatformType type : PlatformType.values()) {
            if (null == type) {
                continue;
            }
            String platformName = type.getName();
            ArrayList<String> pf = platformsTypeClass.get(platformName);
            if (pf == null) {
                pf = new ArrayList<String>();
            }
            pf.add(type.getClassName());
            platformsTypeClass.put(platformName, pf);
        }
        for (Map.Entry<String, HashMap<String, String>> entry : config.entrySet()) {
            if (null == entry) {
                continue;
            }
            String value = entry.getKey();
            if (TextUtils.isEmpty(value) || !platformsTypeClass.containsKey(value)) {
                continue;
            }

            ArrayList<String> pf = platformsTypeClass.get(value);
            if(pf == null) {
                continue;
            }
            boolean isFirstFlag = true;
            for(int i = 0; i < pf.size(); i++) {
                String classPath = pf.get(i);
                try {
                    Class<?> clz = Class.forName(classPath);
                    Constructor<?> construct = clz
                            .getConstructor(new Class[]{Context.class});
                    construct.setAccessible(true);
                    Object obj = construct.newInstance(new Object[]{context});
                    if (obj != null) {
                        platforms.add((Platform) obj);
                        if (isFirstFlag) {
                            isFirstFlag = false;
                            Logger.dd(strings[3], strings[7] + value + strings[8]);
                        }
                    }
                } catch (Throwable t) {
                    Logger.ee(strings[3], value + strings[6]+ value.toLowerCase() + strings[5]);
                    break;
                }
            }
            for (Platform p : platforms) {
                platformsByName.put(p.getName(), p);
            }
        }
    }

    public synchronized List<Platform> getPlatforms() {
        return new ArrayList<Platform>(platforms);
    }

    public synchronized Platform getPlatform(String name) {
        return platformsByName.get(name);
    }

    public synchronized String getConfigValue(String key, String name) {
        HashMap<String, String> cfg = config.get(key);
        if (cfg != null) {
            return cfg.get(name);
        }
        return null;
    }

    public synchronized HashMap<String, String> getConfigSection(String key) {
        return config.get(key);
    }

    private void loadConfig() {
        InputStream assetsStream = null;
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            try {
                assetsStream = context.getAssets().open(strings[4]);
            } catch (Throwable e) {
                assetsStream = context.getAssets().open(strings[1]);
            }
            xpp.setInput(assetsStream, strings[2]);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String key = xpp.getName();
                        HashMap<String, String> cfg = new HashMap<String, String>();
                        int count = xpp.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String name = xpp.getAttributeName(i);
                            String value = xpp.getAttributeValue(i);

                            cfg.put(name, value.trim());
                        }
                        config.put(key, cfg);
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Throwable t) {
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
