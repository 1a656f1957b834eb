package cn.jiguang.share.android.model;

import java.util.HashMap;

/** A platform's answer as the map that PlatActionListener.onComplete receives. */
public class BaseResponseInfo extends HashMap<String, Object> {
    public BaseResponseInfo() {
    }

    /** Keeps the platform's raw answer under "originData". */
    public BaseResponseInfo(String originData) {
        put("originData", originData);
    }
}
