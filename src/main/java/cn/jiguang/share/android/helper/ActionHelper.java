/*
 * Serves as a JAction implementation that mostly declines work: it supports no commands, answers
 * dispatches with -1, ignores timeouts, action runs and events, and offers no binder. At class
 * load it builds a three-entry string table through decode; handleMessage uses two entries for a
 * debug log and getSdkVersion returns the third.
 */
package cn.jiguang.share.android.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.jiguang.api.JAction;
import cn.jiguang.share.android.utils.Logger;

import java.nio.ByteBuffer;

public class ActionHelper implements JAction {
    /**
     * Filled once by the static initializer before any method runs; indices 1 and 0 feed the log
     * call in handleMessage and index 2 is returned as the SDK version.
     */
    private static final String[] strings;

    static {
        String[] encoded = {"", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation applied to the string constants
    private static String decode(String s) {
        // Each character is XORed with one of five keys picked by its position modulo 5, so index
        // 7 uses key 78 and index 10 cycles back to key 9; intern makes equal results share one
        // instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public boolean isSupportedCMD(int cmd) {
        return false;
    }

    public long dispatchMessage(Context context, long uid, int cmd, Object extra, ByteBuffer buffer) {
        return -1;
    }

    public void dispatchTimeOutMessage(Context context, long uid, long requestId, int cmd) {
    }

    public void onActionRun(Context context, long uid, Bundle bundle, Object extra) {
    }

    public void onEvent(Context context, long uid, int type) {
    }

    public void handleMessage(Context context, long timestamp, Object extra) {
        // Null, Bundle and Intent payloads pass silently; any other object type produces one debug
        // log.
        if (extra != null && !(extra instanceof Bundle) && !(extra instanceof Intent)) {
            Logger.dd(strings[1], strings[0]);
        }
    }

    public IBinder getBinderByType(String binderID) {
        return null;
    }

    public String getSdkVersion() {
        return strings[2];
    }
}
