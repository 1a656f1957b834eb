/*
 * Sends the SDK's log lines to android.util.Log under the caller's tag. The gated methods ask
 * JCoreInterface for the debug flag on every call, so a change of the flag takes effect at the
 * next line logged, and this class keeps no state.
 */
package cn.jiguang.share.android.utils;

import android.util.Log;

import cn.jiguang.api.JCoreInterface;

/**
 * The SDK's log. v, d, i, w and e print only while debug mode is on (JShareInterface.setDebugMode);
 * dd, ww and ee carry messages for the app's developer and always print.
 */
public class Logger {

    /**
     * The flag is read fresh each time rather than cached, which is what lets it change while the
     * app runs.
     */
    private static boolean debug() {
        return JCoreInterface.getDebugMode();
    }

    public static void v(String tag, String msg) {
        if (debug()) Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable t) {
        if (debug()) Log.v(tag, msg, t);
    }

    public static void d(String tag, String msg) {
        if (debug()) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        if (debug()) Log.d(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        if (debug()) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (debug()) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (debug()) Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        if (debug()) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (debug()) Log.e(tag, msg, t);
    }

    /**
     * Of the ungated methods only ee has an overload taking a Throwable, so a stack trace that
     * must print regardless of the flag has to go through ee.
     */
    public static void dd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void ww(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void ee(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void ee(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
