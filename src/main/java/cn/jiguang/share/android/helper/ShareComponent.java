/*
 * Implements the JAction callback interface with almost no behaviour: dispatchMessage returns -1,
 * isSupportedCMD rejects every command, getBinderByType returns null, and the timeout, action and
 * event hooks do nothing. The only active paths are handleMessage, which logs when handed a
 * message that is neither a Bundle nor an Intent, and getSdkVersion, which returns the first entry
 * of a string table built once in the static initializer.
 */
package cn.jiguang.share.android.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.jiguang.api.JAction;
import cn.jiguang.share.android.utils.Logger;

import java.nio.ByteBuffer;

public class ShareComponent implements JAction {

    @Override
    public long dispatchMessage(Context context, long sequence, int cmd, Object msg, ByteBuffer buffer) {
        return -1;
    }

    @Override
    public void dispatchTimeOutMessage(Context context, long sequence, long timeout, int cmd) {
    }

    @Override
    public void handleMessage(Context context, long sequence, Object message) {
        if (message != null && !(message instanceof Bundle) && !(message instanceof Intent)) {
            // Null, Bundle and Intent messages are ignored silently; any other type triggers a
            // debug log built from the static table.
            Logger.dd(strings[2], strings[1]);
        }
    }

    @Override
    public void onActionRun(Context context, long sequence, Bundle data, Object extra) {
    }

    @Override
    public void onEvent(Context context, long sequence, int event) {
    }

    @Override
    public boolean isSupportedCMD(int cmd) {
        return false;
    }

    @Override
    public IBinder getBinderByType(String type) {
        return null;
    }

    @Override
    public String getSdkVersion() {
        // The table is filled when the class loads, so it is ready before any instance method can
        // run.
        return strings[0];
    }
    private static final String[] strings;

    // Decodes the XOR-encoded string table
    static {
        char[] key = {73, 39, 59, 5, 63};
        String[] encoded = {"", "", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The five-character key repeats along each entry; for example, character index 7
                // is combined with key[2].
                chars[i] ^= key[i % 5];
            }
            // intern() makes equal results share one canonical String instance.
            strings[n] = new String(chars).intern();
        }
    }
}
