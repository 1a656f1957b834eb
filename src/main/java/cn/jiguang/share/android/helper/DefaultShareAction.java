/*
 * Implements the JAction callbacks as no-ops for the share helper. It claims no command, answers
 * dispatchMessage with -1 and getBinderByType with null, and only logs when handleMessage gets an
 * object that is neither a Bundle nor an Intent; getSdkVersion reports a fixed version string.
 */
package cn.jiguang.share.android.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.jiguang.api.JAction;
import cn.jiguang.share.android.utils.Logger;

import java.nio.ByteBuffer;

public class DefaultShareAction implements JAction {

    @Override
    public void onActionRun(Context context, long cmd, Bundle data, Object extra) {
    }

    @Override
    public boolean isSupportedCMD(int cmd) {
        // Returning false for every command means this action accepts none of them.
        return false;
    }

    @Override
    public long dispatchMessage(Context context, long rid, int cmd, Object obj, ByteBuffer byteBuffer) {
        return -1;
    }

    @Override
    public void dispatchTimeOutMessage(Context context, long rid, long time, int cmd) {

    }

    @Override
    public void onEvent(Context context, long cmd, int event) {
        switch (event) {
            default:
                return;
        }
    }

    @Override
    public void handleMessage(Context context, long cmd, Object msg) {
        if (msg != null) {
            // A Bundle or an Intent is accepted without action, and a null message is ignored
            // without logging.
            if (msg instanceof Bundle) {

            } else if (msg instanceof Intent) {

            } else {
                Logger.dd("JShareAction", "handleMessage unknown object ");
            }
        }
    }

    @Override
    public IBinder getBinderByType(String type) {
        return null;
    }

    @Override
    public String getSdkVersion() {
        return "1.6.1";
    }
}
