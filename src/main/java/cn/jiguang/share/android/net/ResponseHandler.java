package cn.jiguang.share.android.net;

import java.net.HttpURLConnection;

/** Reads the reply of a request that NetworkHelper has sent; the connection is closed afterwards. */
public interface ResponseHandler {
    void onResponse(HttpURLConnection conn) throws Throwable;
}
