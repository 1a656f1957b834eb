/*
 * Reads a finished POST response as UTF-8 text: a 2xx body is put into the caller's map under
 * "resp", and any other status becomes a Throwable whose message is the HashHelper form of a map
 * with "error" and "status", the same format NetworkHelper uses.
 */
package cn.jiguang.share.android.net;

import cn.jiguang.share.android.helper.HashHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;

class ResponseCapture implements ResponseHandler {
    /**
     * This is the same map the caller passed in, and it is read after httpPost returns.
     */
    final HashMap result;
    final NetworkHelper owner;

    ResponseCapture(NetworkHelper helper, HashMap captor) {
        owner = helper;
        result = captor;
    }

    @Override
    public void onResponse(HttpURLConnection conn) throws Throwable {
        int responseCode = conn.getResponseCode();
        // Any 2xx code is taken as success here, not only 200.
        if (responseCode >= 200 && responseCode < 300) {
            StringBuilder sb = new StringBuilder();
            InputStreamReader r = new InputStreamReader(conn.getInputStream(), Charset.forName("utf-8"));
            BufferedReader br = new BufferedReader(r);
            try {
                String line = br.readLine();
                while (line != null) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                    line = br.readLine();
                }
            } finally {
                br.close();
            }
            // Lines are joined with '\n', which drops a trailing newline.
            result.put("resp", sb.toString());
        } else {
            StringBuilder sb = new StringBuilder();
            InputStream es = conn.getErrorStream();
            // A null error stream is read as empty, which gives an "error" value of "".
            InputStreamReader r = new InputStreamReader(es == null ? new ByteArrayInputStream(new byte[0]) : es, Charset.forName("utf-8"));
            BufferedReader br = new BufferedReader(r);
            try {
                String line = br.readLine();
                while (line != null) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                    line = br.readLine();
                }
            } finally {
                br.close();
            }

            HashMap retMap = new HashMap();
            retMap.put("error", sb.toString());
            retMap.put("status", responseCode);

            String msg = new HashHelper().fromHashMap(retMap);
            // The connection is not closed here; httpPost's finally block disconnects it after
            // this throws or returns.
            throw new Throwable(msg);
        }
    }
}
