/*
 * Wraps HttpURLConnection for the share helpers. An instance multipart upload retries and handles
 * 302 itself and returns the status code, and a byte-level GET retries with linear backoff and
 * checks the body against Content-Length. Single-attempt static POST, GET, text and file calls
 * return the UTF-8 reply, or null on any exception. An image download is handed to a new thread,
 * and three methods pass straight through to a fresh NetworkHelper. Each retry attempt opens and
 * disconnects its own connection; the only shared state touched is the process-wide http.keepAlive
 * property on old platform levels.
 */
package cn.jiguang.share.android.helper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.net.HttpUtils;
import cn.jiguang.share.android.net.KVPair;
import cn.jiguang.share.android.net.NetworkHelper;
import cn.jiguang.share.android.net.NetworkTimeOut;
import cn.jiguang.share.android.utils.AndroidUtils;
import cn.jiguang.share.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.SSLPeerUnverifiedException;

public class HttpManager {

    /**
     * Uploads file as one multipart part whose field name is keyset and returns the last HTTP
     * status. It returns -1 when attempts run out, the server answers 404, a non-200 arrives while
     * offline, redirects exceed maxRetry, or the wait is interrupted. Here maxRetry limits only
     * redirect hops, not attempts.
     */
    @SuppressWarnings("unused")
    public int httpPostFile(Context context, String urls, int maxRetry,
            long retryInterval, boolean isTemporaryRedirect, File file,
            String keyset) {

        Logger.v("HttpManager", "Action - httpPostFile ");

        Logger.v("HttpManager", "urls:" + urls + "\n" + " file:"
                + (file != null ? file.getAbsolutePath() : file) + " keyset:"
                + keyset + "  filename:"
                + (file != null ? file.getName() : file)
                + " isTemporaryRedirect:" + isTemporaryRedirect);
        // Intervals outside 200 ms to 60 s fall back to 2000 ms; the redirect call below passes 0,
        // so it also waits 2000 ms between its attempts.
        if (retryInterval < 200 || retryInterval > 60 * 1000) {
            retryInterval = 2000;
        }
        int httpStatusCode = -1;

        int postTimes = 0;

        // One boundary serves every attempt of this call and must match the Content-Type header
        // and both delimiter lines written below.
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";

        String result = null;

        HttpURLConnection conn = null;
        InputStream in = null;

        while (true) {
            try {
                conn = HttpUtils.getHttpURLConnectionWithProxy(context, urls);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.addRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 6 Build/LYZ28E) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.23 Mobile Safari/537.36");
                // Build.VERSION.SDK is the API level as a string; below level 8 keep-alive is
                // turned off for the whole process, not just this connection.
                int ver = Integer.parseInt(Build.VERSION.SDK);
                if (ver < 8) {
                    System.setProperty("http.keepAlive", "false");
                }

                // With following off, a 302 comes back to this code and is handled by the Location
                // branch below.
                conn.setInstanceFollowRedirects(isTemporaryRedirect);
                Logger.v("HttpManager", "file:" + file);
                // Without a file no body is written and no multipart Content-Type is set; the
                // request still goes out as a POST when the response code is read.
                if (file != null) {
                    conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";"
                            + "boundary=" + BOUNDARY);

                    OutputStream outputSteam = conn.getOutputStream();

                    DataOutputStream outStream = new DataOutputStream(
                            outputSteam);
                    // Part header: --boundary, a Content-Disposition naming the field keyset and
                    // the file's name, an octet-stream Content-Type, then the blank line that must
                    // precede the raw bytes.
                    StringBuffer sb = new StringBuffer();
                    sb.append(PREFIX);
                    sb.append(BOUNDARY);
                    sb.append(LINE_END);
                    sb.append("Content-Disposition: form-data; name=\""
                            + keyset+ "\"; filename=\""+ file.getName()+ "\""+ LINE_END);
                    sb.append("Content-Type: application/octet-stream; charset=UTF-8" + LINE_END);
                    sb.append(LINE_END);
                    outStream.write(sb.toString().getBytes());

                    // The file is copied in 1024-byte chunks, and the finally closes it even when
                    // a write fails partway.
                    InputStream is = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = is.read(buffer)) != -1) {
                            outStream.write(buffer, 0, len);
                        }
                    } finally {
                        is.close();
                    }

                    // CRLF ends the part's data, then --boundary-- closes the multipart body.
                    outStream.write(LINE_END.getBytes());
                    byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();

                    outStream.write(end_data);
                    outStream.flush();
                    outStream.close();
                }

                // Reading the code sends the request; an exception here or earlier is logged and
                // counts as a failed attempt.
                int resStatus = conn.getResponseCode();
                httpStatusCode = resStatus;
                Logger.v("HttpManager", "rspCode:" + resStatus);
                // Example: maxRetry 1 follows a 302 with 0, that call follows another with -1, and
                // a third 302 returns -1, so two hops are taken. The recursive call sends no file,
                // and its return value becomes this call's result.
                if (resStatus == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String location = conn.getHeaderField("Location");
                    Logger.v("HttpManager", "location:" + location);
                    if (maxRetry >= 0) {
                        return httpPostFile(context, location, --maxRetry, 0,
                                isTemporaryRedirect, null, null);
                    } else {
                        return -1;
                    }
                }
                // Only a 200 leaves the loop through break; any other status, 201 included, falls
                // through to the retry checks.
                if (resStatus == HttpURLConnection.HTTP_OK) {
                    in = conn.getInputStream();
                    result = new String(AndroidUtils.readInputStream(in), "UTF-8");
                    break; // finished this http request.
                }
            } catch (SSLPeerUnverifiedException ssle) {
                Logger.e("HttpManager",
                        "Catch SSLPeerUnverifiedException, http client execute error!");
            } catch (Exception e) {
                Logger.d("HttpManager", "http client execute error", e);
            } catch (AssertionError e) { // Avoid the crash of
                                         // http.close()/httpEntity.getContent().close()
                Logger.e("HttpManager",
                        "Catch AssertionError to avoid http close crash - " + e.toString());
            } finally {
                // Stream and connection are released after every attempt, success or not, before
                // any retry or return.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // A 404 is not retried, and neither is any non-200 result while
            // AndroidUtils.isConnected reports false.
            if (httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND || (httpStatusCode != HttpURLConnection.HTTP_OK && !AndroidUtils.isConnected(context))) {
                return -1;
            }
            // postTimes counts waits: attempts one to three are each followed by a sleep, and a
            // fourth failure returns -1, so at most four requests go out.
            if (postTimes >= 3) {
                return -1;
            }
            postTimes++;
            try {
                Thread.sleep(retryInterval);
            } catch (InterruptedException exp) {
                // An interrupt ends the retries and stays set on the thread.
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        // The loop exits normally only after a 200, so this point is reached with the decoded body
        // in result.
        if (httpStatusCode >= 200 && httpStatusCode < 300) {
            try {
                if (null == result) {
                    Logger.d(
                            "HttpManager",
                            "Unexpected: server responsed NULL", null);
                    result = "<<error>>";
                }
            } catch (Exception e) {
                Logger.v("HttpManager", "parse entity error", e);
                result = "<<error>>";
            }
        } else if (httpStatusCode >= 400 && httpStatusCode < 500) {
            if (HttpURLConnection.HTTP_BAD_REQUEST == httpStatusCode) {
                Logger.d(
                        "HttpManager",
                        "Server response failure:400 - " + urls);
                result = "server fail";
            } else if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatusCode) {
                Logger.d(
                        "HttpManager",
                        "Request not authorized:401 - " + urls);
                result = "<<error>>";
            } else if (HttpURLConnection.HTTP_NOT_FOUND == httpStatusCode) {
                Logger.d(
                        "HttpManager",
                        "Request path does not exist: 404 - " + urls);
                result = "<<error>>";
            } else if (HttpURLConnection.HTTP_NOT_ACCEPTABLE == httpStatusCode) {
                Logger.d("HttpManager", "not acceptable:406 - " + urls);
                result = "<<error>>";
            } else if (HttpURLConnection.HTTP_CLIENT_TIMEOUT == httpStatusCode) {
                Logger.d("HttpManager", "request timeout:408 - "
                        + urls);
                result = "<<error>>";
            } else if (HttpURLConnection.HTTP_CONFLICT == httpStatusCode) {
                Logger.d("HttpManager", "conflict:409 - " + urls);
                result = "<<error>>";
            }

        } else if (httpStatusCode >= 500 && httpStatusCode < 600) {
            Logger.d("HttpManager", "Server error - " + httpStatusCode
                    + ", url:" + urls);
            result = "<<error>>";
        } else {
            Logger.d("HttpManager",
                    "Other wrong response status - " + httpStatusCode
                            + ", url:" + urls);
            result = "<<error>>";
        }

        // On the normal path this is 200; failures and redirects have already returned above.
        return httpStatusCode;
    }

    /**
     * Download Image file from network.
     * 
     * @param urlStr
     * @param fileSaveFolder
     * @param downloadListener
     *            callback of async calls
     */

    public static synchronized void downloadImage(String urlStr,
            String fileSaveFolder, ImageDownloadListener downloadListener) {
        Logger.v("HttpManager", "action:downloadImage - url:" + urlStr);
        // A null or empty URL, or a null folder, reports failure through the listener on the
        // caller's thread with an empty string, and no thread starts. A URL of only spaces passes
        // this check and is trimmed to empty below.
        if (TextUtils.isEmpty(urlStr) || (fileSaveFolder == null)) {
            downloadListener.onDownloadFinished(false, "");
            return;
        }
        urlStr = urlStr.trim();
        Runnable task = new ImageDownloadTask(urlStr, fileSaveFolder,
                downloadListener);

        // The lock is released once the thread has started, so it does not cover the task's run.
        new Thread(task).start();
    }

    /**
     * Applies the common request settings to an existing connection. For isPost it enables output
     * and input and sets POST; then it always disables caches and sets the browser User-Agent,
     * UTF-8 Accept-Charset, and 30 s connect and read timeouts.
     */
    public static void addHttpURLConnectRequestProperty(HttpURLConnection httpURLConnection, boolean isPost) {
        if (httpURLConnection == null) {
            Logger.e("HttpManager", "httpURLConnection is null");
            return;
        }
        try {
            if (isPost) {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestMethod("POST");
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        }

        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 6 Build/LYZ28E) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.23 Mobile Safari/537.36");
        httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(30000);
    }

    /**
     * HTTP get bytes at URL, and get a byte array of the data.
     * 
     * @param urlStr
     *            URL of given URL.
     * @param maxRetry
     *            Quit when retried so many times.
     * @param retryInterval
     *            How long (in millisecond) sleep between each retry.
     * @return Array of bytes
     */
    public static byte[] httpGet(String urlStr, int maxRetry,
            long retryInterval) {
        // maxRetry outside 1 to 10 becomes 1; the loop below then makes maxRetry + 1 attempts, so
        // maxRetry 3 gives four requests.
        if (maxRetry < 1 || maxRetry > 10) {
            maxRetry = 1;
        }

        if (retryInterval < 200 || retryInterval > 60 * 1000) {
            retryInterval = 2000;
        }

        byte[] result = null;
        Logger.d("HttpManager", "action:httpGet - " + urlStr);

        int postTimes = 0;
        int responseCode = -1;
        int contentLen = 0;

        HttpURLConnection conn = null;
        InputStream is = null;

        while (true) {
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                // identity asks for an uncompressed body so that the bytes read can be compared
                // with Content-Length below.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.addRequestProperty("Connection", "Close");

                int ver = Integer.parseInt(Build.VERSION.SDK);
                if (ver < 8) {
                    System.setProperty("http.keepAlive", "false");
                }

                responseCode = conn.getResponseCode();

                Logger.v("HttpManager", "statusCode:" + responseCode);
                // Only a 200 breaks out; every other status, 400 and 404 included, is retried like
                // an exception.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    contentLen = conn.getContentLength();
                    is = conn.getInputStream();
                    if (is != null) {
                        result = AndroidUtils.readInputStream(is);
                    }
                    break;
                }
            } catch (SSLPeerUnverifiedException ssle) {
                Logger.ee("HttpManager",
                        "Catch SSLPeerUnverifiedException, http client execute error!");
            } catch (Exception exp) {
                Logger.d("HttpManager",
                        "http client execute error",
                        exp);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // After a failed attempt, postTimes reaching maxRetry ends the call with null.
            if (postTimes >= maxRetry) {
                return null;
            }

            // Waits grow linearly: with retryInterval 2000 and maxRetry 3, the sleeps are 2000,
            // 4000 and 6000 ms before the fourth attempt.
            postTimes++;

            try {
                // Backoff.
                Thread.sleep(retryInterval * postTimes);
            } catch (InterruptedException exp) {
                // An interrupt ends the retries and stays set on the thread.
                Thread.currentThread().interrupt();
                return null;
            }
        }

        // The loop exits normally only after a 200, so this branch decides the outcome on that
        // path.
        if (HttpURLConnection.HTTP_OK == responseCode) {
            try {
                // A zero Content-Length is rejected, and a body shorter than the header's length
                // means the read ended early. An unknown length, reported as -1, passes both
                // checks, and the bytes are returned as read.
                if (contentLen == 0) {
                    Logger.d(
                            "HttpManager",
                            "Unexpected: downloaded bytes content length is 0");
                    return null;
                } else if (result.length < contentLen) {
                    Logger.d(
                            "HttpManager",
                            "Download bytes failed. Got bytes len < header content length.");
                    return null;
                } else {
                    return result;
                }
            } catch (Exception exp) {
                Logger.d("HttpManager",
                        "parse response error", exp);
                return null;
            }
        } else if (HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
            Logger.d("HttpManager", "server response failure - "
                    + urlStr);
            return null;
        } else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
            Logger.d(
                    "HttpManager",
                    "Request path does not exist: 404 - " + urlStr);
            return null;
        } else {
            Logger.d("HttpManager", "Other wrong response status - "
                    + responseCode + ", url:" + urlStr);
            return null;
        }
    }

    /**
     * Each of these three pass-throughs builds a new NetworkHelper for the one call and lets its
     * Throwable reach the caller unchanged.
     */
    public static String downloadCache(Context context, String url, String cacheKey, boolean isReturnEmpty, NetworkTimeOut timeout) throws Throwable {
        return new NetworkHelper().downloadCache(context, url, cacheKey, isReturnEmpty, timeout);
    }

    public static <T> String httpPost(String url, ArrayList<KVPair<String>> urlparams, KVPair<T> bodyparam, ArrayList<KVPair<String>> requestPropertys, NetworkTimeOut timeout) throws Throwable {
        return new NetworkHelper().httpPost(url, urlparams, bodyparam, requestPropertys, timeout);
    }

    public static <T> String httpGet(String url, ArrayList<KVPair<String>> urlparams, ArrayList<KVPair<String>> requestPropertys, NetworkTimeOut requestTimeOut) throws Throwable {
        return new NetworkHelper().httpGet(url, urlparams, requestPropertys, requestTimeOut);
    }

    /**
     * One-shot POST with no body: 10 s connect timeout and no retry. Any exception, including the
     * IOException getInputStream throws for an error status, is printed and turned into null, and
     * the reply is decoded as UTF-8.
     */
    public static String httpPostWithUrl(String url) {
        InputStream inputStream = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.addRequestProperty("Connection", "Close");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            inputStream = conn.getInputStream();
            byte[] data = readStreamToBytes(inputStream);
            if (data == null)
                return null;
            return new String(data, "utf-8");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    /**
     * Same steps as httpPostWithUrl but with GET; the JSON Content-Type header is sent although no
     * body is written.
     */
    public static String httpGetWithUrl(String url) {
        InputStream inputStream = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.addRequestProperty("Connection", "Close");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("GET");
            inputStream = conn.getInputStream();
            byte[] data = readStreamToBytes(inputStream);
            if (data == null)
                return null;
            return new String(data, "utf-8");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    public static String httpPostText(String url, String param) {
        InputStream inputStream = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setDoOutput(true);
            conn.addRequestProperty("Connection", "Close");
            conn.setRequestProperty("Accept-Encoding", "identity");
            // The body is sent as form-encoded text; the caller must pass param already encoded,
            // since it is written as given.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            // The length given here is the byte count of param.
            byte[] body = param.getBytes();
            // Fixed-length mode must be set before connect, and the bytes written must total
            // exactly this count; a=1&b=2 gives 7. getBytes uses the platform default charset, so
            // a multibyte character counts for more than one byte.
            conn.setFixedLengthStreamingMode(body.length);
            conn.connect();
            OutputStream out = conn.getOutputStream();
            out.write(body);
            // Reading the input stream waits for the server's reply to the body written above.
            inputStream = conn.getInputStream();
            byte[] data = readStreamToBytes(inputStream);
            if (data == null)
                return null;
            return new String(data, "utf-8");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    /**
     * The file goes as one multipart part named data, under a boundary generated fresh per call.
     */
    public static String httpPostFile(String url, File file, String data) {
        InputStream inputStream = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setDoOutput(true);
            conn.addRequestProperty("Connection", "Close");
            conn.setRequestProperty("Accept-Encoding", "identity");
            // The data argument supplies the field name in Content-Disposition, and this fresh
            // boundary appears in the header and in both delimiter lines.
            String uuid = UUID.randomUUID().toString();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + uuid);
            conn.setRequestMethod("POST");
            byte[] head = ("--" + uuid + "\r\nContent-Disposition: form-data; name=\"" + data + "\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: application/octet-stream; charset=UTF-8\r\n\r\n").getBytes();
            // The whole file is read into memory first so that the exact request length is known
            // before fixed-length streaming starts.
            byte[] body = readStreamToBytes(new FileInputStream(file));
            byte[] tail = ("\r\n--" + uuid + "--\r\n").getBytes();
            // The length is head plus file plus tail; a UUID string has 36 characters, so the tail
            // is 44 bytes (CRLF, --, 36, --, CRLF).
            conn.setFixedLengthStreamingMode(head.length + body.length + tail.length);
            conn.connect();
            OutputStream out = conn.getOutputStream();
            out.write(head);
            out.write(body);
            out.write(tail);
            // Any error status makes getInputStream throw, which lands in the catch and returns
            // null.
            inputStream = conn.getInputStream();
            byte[] response = readStreamToBytes(inputStream);
            if (response == null)
                return null;
            return new String(response, "utf-8");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    /**
     * Reads to end of stream and closes it, also when an IOException goes to the caller.
     */
    private static byte[] readStreamToBytes(InputStream inputStream) throws IOException {
        // An empty stream yields a zero-length array rather than null, so callers' null checks
        // only guard other paths.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len = 0;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } finally {
            inputStream.close();
        }
        return bos.toByteArray();
    }

}
