/*
 * Stand-in for JAction of the SDK maker's core library (JCore), which may not be used here:
 * the hooks through which the core hands commands and events to a registered SDK.
 */
package cn.jiguang.api;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import java.nio.ByteBuffer;

public interface JAction {
    boolean isSupportedCMD(int cmd);

    long dispatchMessage(Context context, long uid, int cmd, Object header, ByteBuffer body);

    void dispatchTimeOutMessage(Context context, long uid, long rid, int cmd);

    void onActionRun(Context context, long uid, Bundle bundle, Object data);

    void onEvent(Context context, long uid, int event);

    void handleMessage(Context context, long uid, Object data);

    IBinder getBinderByType(String type);

    String getSdkVersion();
}
