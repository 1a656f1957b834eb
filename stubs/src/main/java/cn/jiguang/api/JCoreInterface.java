/*
 * Stand-in for JCoreInterface of the SDK maker's core library (JCore), which may not be used here.
 * It does the local part of the core's work: it keeps the init/registered state, the debug flag
 * and the registered actions, and keeps the reports handed to it instead of sending them.
 */
package cn.jiguang.api;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JCoreInterface {
    private static boolean initialized;
    private static boolean registered;
    private static boolean debugMode;
    private static final HashMap<String, Class<? extends JAction>> actions = new HashMap<String, Class<? extends JAction>>();
    private static final List<JSONArray> reports = new ArrayList<JSONArray>();

    public static boolean init(Context context, boolean initJCore) {
        initialized = context != null;
        return initialized;
    }

    public static void register(Context context) {
        registered = initialized && context != null;
    }

    public static boolean isValidRegistered() {
        return registered;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean getDebugMode() {
        return debugMode;
    }

    public static void initAction(String sdkName, Class<? extends JAction> action) {
        synchronized (actions) {
            actions.put(sdkName, action);
        }
    }

    public static long getReportTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static void reportHttpData(Context context, JSONArray data, String appKey) {
        synchronized (reports) {
            reports.add(data);
        }
    }
}
