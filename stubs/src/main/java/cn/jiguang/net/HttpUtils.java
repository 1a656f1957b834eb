/*
 * Stand-in for HttpUtils of the SDK maker's core library (JCore), which may not be used here:
 * an unconnected HttpURLConnection for the URL, through the system's proxy selector.
 */
package cn.jiguang.net;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    public static HttpURLConnection getHttpURLConnectionWithProxy(Context context, String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
