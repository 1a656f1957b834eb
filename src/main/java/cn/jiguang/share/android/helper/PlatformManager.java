/*
 * Keeps the share platforms an app can use, built from an XML asset. The constructor starts a
 * worker thread and posts message 1 to a MessageHandler on its looper. reload() reads the asset
 * into configs, one attribute map per element name. It then uses reflection to create the Platform
 * classes that PlatformType lists for each config name present, and indexes them by getName().
 * reload() and the four accessors are synchronized on the instance, so readers never see the
 * platform lists half rebuilt. A string table, filled once in the static initializer, supplies the
 * thread name, log texts, asset names and input encoding.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PlatformManager {

	private Handler handler;
	private final HandlerThread workerThread;
	/**
	 * Maps each element name to its attribute map and is filled by loadConfig. It is
	 * package-private, so code in the same package can read it directly.
	 */
	HashMap<String, HashMap<String, String>> configs;
	/**
	 * Platforms in creation order, rebuilt together with platformMap on each createPlatforms run.
	 */
	private ArrayList<Platform> platforms;
	private HashMap<String, Platform> platformMap;
	private Context context;
    private String appKey;
	private int state;

	public PlatformManager(Context context, String appKey) {
		this.context = context.getApplicationContext();
        this.appKey = appKey;
		platforms = new ArrayList<Platform>();
		configs = new HashMap<String, HashMap<String, String>>();
		platformMap = new HashMap<String, Platform>();
		state = 0;
		// strings[0] serves as both the thread name and the log tag; class initialization
		// guarantees the static table is filled before this runs.
		workerThread = new HandlerThread(strings[0]);
		workerThread.start();
		handler = new MessageHandler(this, workerThread.getLooper());
		// MessageHandler decides what message 1 does. Until a reload has run, configs and
		// platforms are empty, so the accessors return an empty list or null.
		handler.sendEmptyMessage(1);
	}

	/**
	 * Order matters: createPlatforms only considers config names that loadConfig has put in
	 * configs, and it does nothing while configs is empty.
	 */
	final synchronized void reload() {
		loadConfig();
		createPlatforms();
	}

	final void onReset() {
	}

	/**
	 * Matches a PlatformType constant name exactly and case-sensitively; null or empty returns
	 * false. It ignores the loaded config, so a valid name can still have no instance in
	 * getPlatform.
	 */
	public boolean isValidPlatform(String name) {
		if (TextUtils.isEmpty(name)) {
			return false;
		}

		PlatformType[] types = PlatformType.values();
		boolean check = false;
        for (PlatformType type : types) {
            if (type != null && type.name().equals(name)) {
                check = true;
                break;
            }
        }
		return check;
	}

	private void createPlatforms() {
		if (this.configs != null && !this.configs.isEmpty()) {
			this.platforms.clear();
			this.platformMap.clear();
			// Groups class names by config name, so PlatformType constants that share a config
			// name end up in one list, in enum order.
			HashMap<String, ArrayList<String>> classNamesByConfig = new HashMap<String, ArrayList<String>>();

            for (PlatformType platformType : PlatformType.values()) {
                if (platformType != null) {
                    String configName = platformType.getConfigName();
                    ArrayList<String> classNames = classNamesByConfig.get(configName);
                    if (classNames == null) {
                        classNames = new ArrayList<String>();
                    }
                    classNames.add(platformType.getClassName());
                    classNamesByConfig.put(configName, classNames);
                }
            }


			Iterator<Map.Entry<String, HashMap<String, String>>> iterator = this.configs
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, HashMap<String, String>> entry = iterator
						.next();
				if (entry != null) {
					String configKey = entry.getKey();
					if (TextUtils.isEmpty(configKey)) {
						continue;
					}
					// Skips config elements whose name no PlatformType uses, for example a root
					// element.
					if (!classNamesByConfig.containsKey(configKey)) {
						continue;
					}

					ArrayList<String> classNames = classNamesByConfig.get(configKey);
					if (classNames == null) {
						continue;
					}

					// Makes sure success is logged once per config name, on the first class that
					// is created.
					boolean first = true;
					for (int x = 0; x < classNames.size(); x++) {
						String className = classNames.get(x);
						try {
                            // Each class needs a public constructor taking a Context, since
                            // getConstructor finds only public constructors.
                            Class<Platform> platformClass = (Class<Platform>) Class.forName(className);
							Constructor<Platform> platformConstructor = platformClass
									.getConstructor(Context.class);
                            platformConstructor.setAccessible(true);
							Platform platform = platformConstructor.newInstance(this.context);
							if (platform != null) {
								this.platforms.add(platform);
								if (first) {
									Logger.dd(strings[0],  strings[4] + configKey + strings[3]);
								}
                                first = false;
                            }
                        } catch (Throwable t) {
                            // Any failure, such as a class missing from the classpath, logs the
                            // config name and its lower-cased form and stops trying that config's
                            // remaining classes. Platforms already created for it stay.
                            Logger.ee(strings[0],  configKey + strings[2] + configKey.toLowerCase() + strings[1]);
                            break;
                        }
					}

					// Re-indexes every platform built so far, not just this config's. A later
					// platform with the same getName() replaces an earlier one in the map, while
					// both stay in the list.
					for (Platform platform : this.platforms) {
						this.platformMap.put(platform.getName(), platform);
					}
				}
			}
		}
	}

	/**
	 * Returns a copy, so callers can change it without touching the manager's list.
	 */
	public synchronized List<Platform> getPlatforms() {
		return new ArrayList<Platform>(this.platforms);
	}

	/**
	 * Returns null for an unknown name or before any reload.
	 */
	public synchronized Platform getPlatform(String name) {
		return this.platformMap.get(name);
	}

	/**
	 * Returns null when either the config name or the key is absent.
	 */
	public synchronized String getConfigValue(String configName, String key) {
		HashMap<String, String> config = this.configs.get(configName);
		if (config != null) {
			return config.get(key);
		}
		return null;
	}

	/**
	 * Returns the stored map itself, so a caller's changes show up in later getConfigValue calls.
	 */
	public synchronized HashMap<String, String> getConfig(String configName) {
		return this.configs.get(configName);
	}

	private void loadConfig() {
		InputStream ins = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			try {
				// Tries the asset named by strings[7] first and falls back to strings[6] if
				// opening it throws. If both fail, the outer catch logs the error and configs
				// stays as it was.
				ins = context.getAssets().open(strings[7]);
			} catch (Throwable t) {
				ins = context.getAssets().open(strings[6]);
			}

			// strings[8] is the character encoding handed to the parser.
			parser.setInput(ins, strings[8]);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Every start tag, at any depth and including the root, becomes an entry keyed by
				// its name, with attribute values trimmed. A later element with the same name
				// replaces the earlier map. Entries from an earlier load are never removed.
				if (eventType == XmlPullParser.START_TAG) {
					HashMap<String, String> config = new HashMap<String, String>();
					String configName = parser.getName();

					int count = parser.getAttributeCount();
					for (int i = 0; i < count; ++i) {
						config.put(parser.getAttributeName(i), parser
								.getAttributeValue(i).trim());
					}
					this.configs.put(configName, config);
				}
				eventType = parser.next();
			}
		} catch (Throwable t) {
			// On a parse error, entries added before the failure are kept.
			Logger.ee(strings[0],  strings[5] + t.getMessage());
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (Throwable t) {
				}
			}
		}
	}


    /**
     * Nine entries set once at class load: 0 is the thread name and log tag, 1 to 5 are log
     * message parts, 6 and 7 are asset names, and 8 is the encoding.
     */
    private   static final String[] strings;
    // Decodes the obfuscated string table.
    static{
        // Each pass of the outer loop turns one source into a string. A XOR step handling one
        // character alternates with an end check. Each step XORs the character at pos with a key
        // picked by pos % 5; for example, pos 7 gives 7 % 5 = 2 and key 39.
        String[] decoded = new String[9];
        String[] target = decoded;
        int slot = 0;
        String source = "";
        int step = -1;
        outer:
        do {
            char[] chars = source.toCharArray();
            int length = chars.length;
            int pos = 0;
            char[] buffer = chars;
            int state;
            // A one-character source starts at the XOR step. Any other length starts at the end
            // check, so XOR steps run only while pos < length.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] cs = buffer;
                    int p = pos;
                    while (true) {
                        char c = cs[p];
                        int mask;
                        mask = pos % 5;
                        switch (mask) {
                            case 0:
                                mask = 79;
                                break;
                            case 1:
                                mask = 62;
                                break;
                            case 2:
                                mask = 39;
                                break;
                            case 3:
                                mask = 37;
                                break;
                            default:
                                mask = 127;
                        }
                        cs[p] = (char) (c ^ mask);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        cs = buffer;
                        p = length;
                    }
                    state = 1;
                } else {
                    if (length <= pos) {
                        String intern = new String(buffer).intern();
                        // step starts at -1, so the default branch stores slot 0 and each case k
                        // stores slot k+1, filling slots 0 to 8 in order. Case 7 publishes the
                        // array to strings and leaves the loop.
                        switch (step) {
                            case 0:
                                target[slot] = intern;
                                target = decoded;
                                slot = 2;
                                source = "";
                                step = 1;
                                continue outer;
                            case 1:
                                target[slot] = intern;
                                target = decoded;
                                slot = 3;
                                source = "";
                                step = 2;
                                continue outer;
                            case 2:
                                target[slot] = intern;
                                target = decoded;
                                slot = 4;
                                source = "";
                                step = 3;
                                continue outer;
                            case 3:
                                target[slot] = intern;
                                target = decoded;
                                slot = 5;
                                source = "";
                                step = 4;
                                continue outer;
                            case 4:
                                target[slot] = intern;
                                target = decoded;
                                slot = 6;
                                source = "";
                                step = 5;
                                continue outer;
                            case 5:
                                target[slot] = intern;
                                target = decoded;
                                slot = 7;
                                source = "";
                                step = 6;
                                continue outer;
                            case 6:
                                target[slot] = intern;
                                target = decoded;
                                slot = 8;
                                source = "";
                                step = 7;
                                continue outer;
                            case 7:
                                target[slot] = intern;
                                strings = decoded;
                                break outer;
                            default:
                                target[slot] = intern;
                                target = decoded;
                                slot = 1;
                                source = "";
                                step = 0;
                                continue outer;
                        }
                    }
                    state = 0;
                }
            }
        } while (true);
    }
}
