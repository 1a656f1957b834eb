package cn.jiguang.share.android.api;

import java.util.HashMap;

/** The app's callback for a platform action (Platform.ACTION_*). */
public interface PlatActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> data);

    void onError(Platform platform, int action, int errorCode, Throwable error);

    void onCancel(Platform platform, int action);
}
