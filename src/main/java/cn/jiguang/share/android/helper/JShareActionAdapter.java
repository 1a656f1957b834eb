/*
 * Gives the SDK's JAction hook a do-nothing implementation for the share module. It claims no
 * commands, returns -1 from dispatchMessage, ignores events, action runs and timeouts, and offers
 * no binder. handleMessage only logs objects that are not null, a Bundle or an Intent, and
 * getSdkVersion reports a fixed version name.
 */
package cn.jiguang.share.android.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.jiguang.api.JAction;
import cn.jiguang.share.android.utils.Logger;

import java.nio.ByteBuffer;

public class JShareActionAdapter implements JAction {

    /**
     * 是否支持该命令
     */
    public boolean isSupportedCMD(int command) {
        return false;
    }

    public long dispatchMessage(Context context, long id, int cmd, Object obj, ByteBuffer byteBuffer) {
        return -1;
    }

    public void onActionRun(Context context, long id, Bundle bundle, Object obj) {

    }

    public void onEvent(Context context, long id, int eventId) {
        // A switch with only a default case, so every event id returns without effect.
        switch (eventId) {
            default:
                return;
        }
    }

    /**
     * 非 Bundle、非 Intent 的对象只记录日志
     */
    public void handleMessage(Context context, long id, Object object) {
        if (object == null || object instanceof Bundle || object instanceof Intent) {
            return;
        }
        Logger.dd("JShareAction", "handleMessage unknown object ");
    }

    public IBinder getBinderByType(String type) {
        return null;
    }

    /**
     * 返回 SDK 版本名称
     */
    public String getSdkVersion() {
        return "1.6.0";
    }

    public void dispatchTimeOutMessage(Context context, long id, long differTime, int cmd) {
    }
}
