/*
 * Sends HTTP requests over HttpURLConnection for the share SDK: a multipart file upload with
 * retries and manual redirect handling, an image download into a folder on a background thread,
 * and a raw GET with growing retry delays. Single-shot GET, POST, form-text and file POSTs return
 * the response as a UTF-8 string, or null on any exception. Each request opens its own connection.
 * Shared helpers are addHttpURLConnectRequestProperty, which applies common headers and 30-second
 * timeouts, and readStream, which drains a stream into bytes and closes it. Three more methods
 * delegate to a fresh NetworkHelper, and the class keeps no fields between calls.
 */
package cn.jiguang.share.android.helper;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.net.HttpUtils;
import cn.jiguang.share.android.net.KVPair;
import cn.jiguang.share.android.net.NetworkHelper;
import cn.jiguang.share.android.net.NetworkTimeOut;
import cn.jiguang.share.android.utils.AndroidUtils;
import cn.jiguang.share.android.utils.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

public class HttpManager {


    /**
     * Uploads file as one multipart part whose field name is keyset, and returns the final HTTP
     * status, or -1 when it gives up. A failed attempt is retried up to three more times, sleeping
     * interval ms between attempts. retryTime only bounds how many 302 redirects are followed.
     */
    public int httpPostFile(Context context, String urls, int retryTime, long interval,
                            boolean isTemporaryRedirect, File file, String keyset) {

        Logger.v("HttpManager", "Action - httpPostFile ");
        Logger.v("HttpManager", "urls:" + urls + "\n file:" + (file == null ? file : file.getAbsolutePath()) + " keyset:" + keyset + "  filename:" + (file == null ? file : file.getName()) + " isTemporaryRedirect:" + isTemporaryRedirect);
        // An interval outside 200..60000 ms falls back to 2000 ms. For example, the redirect call
        // below passes 0, which becomes 2000.
        if (interval < 200L || interval > 60000L) {
            interval = 2000L;
        }
        // One boundary is drawn per call and reused by every retry, both to open the part and to
        // close the body.
        String BOUNDARY = UUID.randomUUID().toString();  //边界标识   随机生成
        String PREFIX = "--", LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";   //内容类型
        HttpURLConnection urlConnection = null;
        InputStream responseStream = null;
        String responseString = null;
        int responseStatusCode = -1;
        // Counts waits after failed attempts. The loop gives up once this reaches 3, so at most
        // four attempts are made.
        int curRetryTime = 0;

        while (true) {
            // 仅在成功读取 200 响应后才处理结果并返回
            boolean responseRead = false;
            try {
                // Each pass opens a fresh connection, because a used HttpURLConnection cannot be
                // reconnected; the finally block below disconnects it.
                urlConnection = HttpUtils.getHttpURLConnectionWithProxy(context, urls);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setDoInput(true);  //允许输入流
                urlConnection.setDoOutput(true); //允许输出流
                urlConnection.setUseCaches(false);  //不允许使用缓存
                urlConnection.setRequestMethod("POST");  //请求方式
                urlConnection.setRequestProperty("Charset", "UTF-8");  //设置编码
                urlConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 6 Build/LYZ28E) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.23 Mobile Safari/537.36");

                // Below API level 8, keep-alive is switched off through a system property. That
                // setting affects every HttpURLConnection in the process, not only this one.
                if (Integer.parseInt(android.os.Build.VERSION.SDK) < 8) {
                    System.setProperty("http.keepAlive", "false");
                }

                // When true, HttpURLConnection follows redirects itself; when false, a 302 reaches
                // the branch below and is followed by hand.
                urlConnection.setInstanceFollowRedirects(isTemporaryRedirect);
                Logger.v("HttpManager", "file:" + file);
                // With no file, the POST is sent with an empty body. The redirect call below
                // always takes this path.
                if (file != null) {
                    // 发送文件数据
                    urlConnection.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

                    OutputStream os = urlConnection.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(os);
                    StringBuffer sb = new StringBuffer();
                    sb.append(PREFIX);
                    sb.append(BOUNDARY);
                    sb.append(LINE_END);
                    // Part header: the form field name comes from keyset and the filename from the
                    // file's own name.
                    sb.append("Content-Disposition: form-data; name=\"" + keyset + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
                    sb.append("Content-Type: application/octet-stream; charset=UTF-8" + LINE_END);
                    sb.append(LINE_END);
                    // getBytes() here encodes with the platform default charset, which is UTF-8 on
                    // Android.
                    dos.write(sb.toString().getBytes());
                    InputStream is = new FileInputStream(file);
                    try {
                        byte[] bytes = new byte[1024];

                        int len = 0;
                        // Copies the file in 1 KB chunks. The finally closes the file stream even
                        // if a read or write throws.
                        while ((len = is.read(bytes)) != -1) {
                            dos.write(bytes, 0, len);
                        }
                    } finally {
                        is.close();
                    }
                    // CRLF ends the part data, then "--boundary--" closes the multipart body.
                    dos.write(LINE_END.getBytes());
                    dos.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes());

                    // 请求完成后
                    dos.flush();
                    dos.close();
                }

                // getResponseCode sends the request if it has not gone out yet, and blocks for the
                // status line within the 30-second timeouts.
                responseStatusCode = urlConnection.getResponseCode();
                Logger.v("HttpManager", "rspCode:" + responseStatusCode);
                if (responseStatusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String location = urlConnection.getHeaderField("Location");
                    Logger.v("HttpManager", "location:" + location);
                    // Recurses on the Location URL with one less redirect allowance. For example,
                    // retryTime 1 follows a 302 at depth 1 and again at depth 0, and a third 302
                    // at depth -1 returns -1.
                    if (retryTime >= 0) {
                        return httpPostFile(context, location, retryTime - 1, 0, isTemporaryRedirect, null, null);
                    }
                    return -1;
                }

                if (responseStatusCode == HttpURLConnection.HTTP_OK) {
                    responseStream = urlConnection.getInputStream();
                    // responseRead is set only after the body has been read and decoded as UTF-8,
                    // so a failure while reading counts as a failed attempt.
                    responseString = new String(AndroidUtils.readInputStream(responseStream), "UTF-8");
                    responseRead = true;
                }

            } catch (javax.net.ssl.SSLPeerUnverifiedException ssl) {
                // This catch must come before the general Exception catch, since it is a subclass
                // of it. Any failure caught here leaves responseRead false, so the attempt goes on
                // to the retry checks.
                Logger.e("HttpManager", "Catch SSLPeerUnverifiedException, http client execute error!");
            } catch (Exception e) {
                Logger.d("HttpManager", "http client execute error", e);
            } catch (AssertionError assertError) {  //截获 http close 时的 AssertionError 异常，避免crash
                // AssertionError is an Error, not an Exception, so it needs its own catch.
                Logger.e("HttpManager", "Catch AssertionError to avoid http close crash - " + assertError.toString());
            } finally {

                // Runs on every pass, success or failure, so each attempt releases its stream and
                // connection before the retry checks or the return.
                if (null != responseStream) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }

            // Only a pass that read a 200 body gets here; it returns that status after classifying
            // it.
            if (responseRead) {
                if (responseStatusCode >= 200 && responseStatusCode < 300) {  //2xx 成功
                    try {
                        if (null == responseString) {
                            Logger.d("HttpManager", "Unexpected: server responsed NULL", null);
                            responseString = "<<error>>";
                        }
                    } catch (Exception e) {
                        Logger.v("HttpManager", "parse entity error", e);
                        responseString = "<<error>>";
                    }

                } else if (responseStatusCode >= 400 && responseStatusCode < 500) {
                    if (HttpURLConnection.HTTP_BAD_REQUEST == responseStatusCode) {
                        Logger.d("HttpManager", "Server response failure:" + HttpURLConnection.HTTP_BAD_REQUEST + " - " + urls);
                        responseString = "server fail";
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseStatusCode) {
                        String error = "Request not authorized:" + HttpURLConnection.HTTP_UNAUTHORIZED + " - " + urls;
                        Logger.d("HttpManager", error);
                        responseString = "<<error>>";
                    } else if (HttpURLConnection.HTTP_NOT_FOUND == responseStatusCode) {
                        // 请求资源不存在
                        String error = "Request path does not exist: " + HttpURLConnection.HTTP_NOT_FOUND + " - " + urls;
                        Logger.d("HttpManager", error);
                        responseString = "<<error>>";
                    } else if (HttpURLConnection.HTTP_NOT_ACCEPTABLE == responseStatusCode) {
                        //未接受
                        String error = "not acceptable:" + HttpURLConnection.HTTP_NOT_ACCEPTABLE + " - " + urls;
                        Logger.d("HttpManager", error);
                        responseString = "<<error>>";
                    } else if (HttpURLConnection.HTTP_CLIENT_TIMEOUT == responseStatusCode) {
                        //客户端请求超时
                        String error = "request timeout:" + HttpURLConnection.HTTP_CLIENT_TIMEOUT + " - " + urls;
                        Logger.d("HttpManager", error);
                        responseString = "<<error>>";
                    } else if (HttpURLConnection.HTTP_CONFLICT == responseStatusCode) {
                        // 请求资源冲突
                        String error = "conflict:" + HttpURLConnection.HTTP_CONFLICT + " - " + urls;
                        Logger.d("HttpManager", error);
                        responseString = "<<error>>";
                    }
                } else if (responseStatusCode >= 500 && responseStatusCode < 600) {  //服务器错误
                    Logger.d("HttpManager", "Server error - " + responseStatusCode + ", url:" + urls);
                    responseString = "<<error>>";
                } else {
                    Logger.d("HttpManager", "Other wrong response status - " + responseStatusCode + ", url:" + urls);
                    responseString = "<<error>>";
                }
                return responseStatusCode;
            }

            //网络因素fail重传机制
            if (responseStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // From here on the attempt has failed. A 404 ends the upload at once, with no
                // retry.
                return -1;
            }

            // responseStatusCode is still -1 when the request threw, so a thrown failure while
            // offline also stops here instead of waiting.
            if (responseStatusCode != HttpURLConnection.HTTP_OK && AndroidUtils.isConnected(context) == false) {
                return -1; //status code异常, 但是也存在网络可用的情况, 再检测下网络. 如果实在不能用, 终止重传。
            }

            if (curRetryTime >= 3) {
                return -1;
            }

            // For example, with interval 2000, four failed attempts wait 2000 ms three times
            // before the -1 is returned.
            curRetryTime++;
            try {
                // An interrupt ends the retries and stays set on the thread.
                Thread.sleep(interval);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }


    /**
     * Downloads url into fileSaveFolder on a new thread and reports through downloadListener,
     * returning at once. Because the method is static synchronized, the class lock is held only
     * while checking arguments and starting the thread, not during the transfer. The listener is
     * called on the worker thread, except for the argument check, which calls it on the caller's
     * thread.
     */
    public static synchronized void downloadImage(final String url, final String fileSaveFolder, final DownloadListener downloadListener) {
        Logger.v("HttpManager", "action:downloadImage - url:" + url);

        // An empty or null url, or a null folder, fails straight away with an empty path.
        if (TextUtils.isEmpty(url) || fileSaveFolder == null) {
            downloadListener.onResult(false, "");
            return;
        }
        // Trimmed once, so the request and the derived file name use the same string.
        final String trimmedUrl = url.trim();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                InputStream is = null;
                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                File file = null;
                try {
                    httpURLConnection = (HttpURLConnection) new URL(trimmedUrl).openConnection();
                    // With isPost false, only caching, headers and the 30-second timeouts are set,
                    // and the method stays at the default GET.
                    addHttpURLConnectRequestProperty(httpURLConnection, false);
                    // Identity encoding asks for uncompressed bytes, so the Content-Length read
                    // below can be compared with a file's length.
                    httpURLConnection.setRequestProperty("Accept-Encoding", "identity");

                    if (Integer.parseInt(android.os.Build.VERSION.SDK) < 8) {
                        System.setProperty("http.keepAlive", "false");
                    }

                    httpURLConnection.connect();
                    final int statusCode = httpURLConnection.getResponseCode();
                    Logger.v("HttpManager", "downloadImage statusCode:" + statusCode);
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        final long imageFileLength = httpURLConnection.getContentLength();
                        Logger.v("HttpManager", "downloadImage imageFileLength:" + imageFileLength);
                        int startIndexOfFileName = trimmedUrl.lastIndexOf("/");
                        String fileName = trimmedUrl.substring(startIndexOfFileName + 1);
                        file = new File(fileSaveFolder, fileName);
                        if (file.exists()) {
                            // An existing file is reused only when its length equals a nonzero
                            // Content-Length. getContentLength returns -1 when the header is
                            // absent, and no file length matches that, so such a file is
                            // downloaded again.
                            if (file.length() == imageFileLength && imageFileLength != 0) {
                                downloadListener.onResult(true, file.getAbsolutePath());
                                return;
                            } else {
                                // A mismatched file is deleted and recreated empty before the
                                // copy.
                                file.delete();
                                file.createNewFile();
                            }
                        } else {
                            File fileDir = new File(fileSaveFolder);
                            // Creates the folder and any missing parents first, because
                            // createNewFile needs the parent directory to exist.
                            if (!fileDir.exists()) {
                                fileDir.mkdirs();
                            }
                            file.createNewFile();
                        }

                        is = httpURLConnection.getInputStream();
                        bis = new BufferedInputStream(is);
                        fos = new FileOutputStream(file);
                        int size = 0;
                        byte[] buf = new byte[1024];
                        // Copies in 1 KB chunks until end of stream, then flushes before reporting
                        // success with the absolute path.
                        while ((size = bis.read(buf)) != -1) {
                            fos.write(buf, 0, size);
                        }
                        fos.flush();
                        downloadListener.onResult(true, file.getAbsolutePath());

                    } else {
                        // Any status other than 200 reports failure with an empty path.
                        downloadListener.onResult(false, "");
                    }
                } catch (Exception e) {
                    Logger.d("HttpManager", "", e);
                    downloadListener.onResult(false, "");
                } catch (AssertionError assertError) {  //截获 http close 时的 AssertionError 异常，避免crash
                    Logger.d("HttpManager", "", assertError);
                    downloadListener.onResult(false, "");
                } finally {
                    // Streams are closed in reverse order of opening, and close errors are
                    // ignored. By this point the listener has already been called.
                    if (null != fos) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                    if (null != bis) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                        }
                    }
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (httpURLConnection != null)
                        httpURLConnection.disconnect();
                }
            }
        });
        thread.start();

    }

    /**
     * Applies common settings to a connection that has not connected yet: no caches, a browser
     * User-Agent, a UTF-8 Accept-Charset and 30-second connect and read timeouts. When isPost is
     * true it also sets POST with input and output enabled. A null connection is logged and left
     * alone.
     */
    public static void addHttpURLConnectRequestProperty(HttpURLConnection httpURLConnection, boolean isPost) {
        if (httpURLConnection == null) {
            String error = "httpURLConnection is null";
            Logger.e("HttpManager", error);
            return;
        }

        try {
            if (isPost) {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestMethod("POST");
            }
        } catch (ProtocolException e) {
            // If POST cannot be set, the error is printed and the remaining settings are still
            // applied.
            e.printStackTrace();
        }

        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 6 Build/LYZ28E) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.23 Mobile Safari/537.36");
        httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(30000);
    }


    /**
     * HttpGet请求方式
     *
     * @param httpPath 路径
     * @param retry    重传次数
     * @param delay    延迟
     * @return 二进制流
     */
    public static byte[] httpGet(String httpPath, int retry, long delay) {
        // A retry count outside 1..10 becomes 1, so at least one retry follows a failed attempt.
        if (retry < 1 || retry > 10) {
            retry = 1;
        }
        // Uses the same 200..60000 ms window as the upload, with 2000 ms as the fallback.
        if (delay < 200L || delay > 60000L) {
            delay = 2000L;
        }
        Logger.d("HttpManager", "action:httpGet - " + httpPath);
        int retryTime = 0;
        HttpURLConnection httpURLConnection = null;
        InputStream is = null;
        byte[] data = null;
        while (true) {
            // 仅在成功读取 200 响应后才处理结果并返回
            boolean responseRead = false;
            int statusCode = -1;
            int contentLen = 0;
            try {
                httpURLConnection = (HttpURLConnection) new URL(httpPath).openConnection();
                // Identity encoding keeps the body uncompressed, so its byte count can be checked
                // against Content-Length below.
                httpURLConnection.setRequestProperty("Accept-Encoding", "identity");

                httpURLConnection.addRequestProperty("Connection", "Close");


                if (Integer.parseInt(android.os.Build.VERSION.SDK) < 8) {
                    System.setProperty("http.keepAlive", "false");
                }

                statusCode = httpURLConnection.getResponseCode();
                Logger.v("HttpManager", "statusCode:" + statusCode);
                // Only a 200 reads the body. Any other status, or a thrown error, leaves
                // responseRead false and leads to a retry.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    contentLen = httpURLConnection.getContentLength();

                    is = httpURLConnection.getInputStream();
                    if (is != null) {
                        data = AndroidUtils.readInputStream(is);
                    }
                    responseRead = true;
                }
            } catch (javax.net.ssl.SSLPeerUnverifiedException ssl) {
                Logger.ee("HttpManager", "Catch SSLPeerUnverifiedException, http client execute error!");
            } catch (Exception e) {
                Logger.d("HttpManager", "http client execute error", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignored.
                    }
                }
                if (null != httpURLConnection) {
                    httpURLConnection.disconnect();

                }
            }

            if (responseRead) {
                if (HttpURLConnection.HTTP_OK == statusCode) {
                    try {
                        // A Content-Length of 0 is treated as a failed download. A value of -1 (no
                        // header) passes the check below, since every array length is at least -1.
                        if (contentLen == 0) {
                            Logger.d("HttpManager", "Unexpected: downloaded bytes content length is 0");
                            return null;
                        }

                        // Fewer bytes than announced means the transfer was cut off, so null is
                        // returned instead of partial data.
                        if (data.length >= contentLen) {
                            return data;
                        } else {
                            Logger.d("HttpManager", "Download bytes failed. Got bytes len < header content length.");
                            return null;
                        }

                    } catch (Exception e) {
                        Logger.d("HttpManager", "parse response error", e);
                        return null;
                    }
                } else if (HttpURLConnection.HTTP_BAD_REQUEST == statusCode) {
                    // 客户端请求错误
                    Logger.d("HttpManager", "server response failure - " + httpPath);
                    return null;
                } else if (HttpURLConnection.HTTP_NOT_FOUND == statusCode) {
                    // 请求资源不存在
                    Logger.d("HttpManager", "Request path does not exist: 404 - " + httpPath);
                    return null;
                } else {
                    Logger.d("HttpManager", "Other wrong response status - " + statusCode + ", url:" + httpPath);
                    return null;
                }
            }

            // Attempts run until retryTime reaches retry, so retry + 1 attempts in all. For
            // example, retry 3 with delay 2000 sleeps 2000, 4000 and 6000 ms between the four
            // attempts.
            if (retryTime >= retry) {
                return null;
            }

            retryTime++;
            try {
                Thread.sleep(delay * retryTime); // 随着重传次数，多次sleep
            } catch (InterruptedException ex) {
                // An interrupt during the wait restores the thread's interrupt flag and gives
                // null.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * A new NetworkHelper is made per call, and its exceptions propagate to the caller.
     */
    public static String  downloadCache(Context context, String url,String cacheFolder,boolean skipIfCached, NetworkTimeOut timeout)  throws Throwable {

        return new NetworkHelper().downloadFile(context,url,cacheFolder,skipIfCached,timeout);
    }

    /**
     * A fresh NetworkHelper sends the single-part POST; its result, or its exception, comes
     * straight back to the caller.
     */
    public static <T>  String  httpPost(String url, ArrayList<KVPair<String>> properties, KVPair<T> files, ArrayList<KVPair<String>> urlProperties, NetworkTimeOut networkTimeOut)  throws Throwable {
        return new NetworkHelper().httpPostSinglePart(url,properties,files,urlProperties,networkTimeOut);
    }

    /**
     * A fresh NetworkHelper performs the GET with the given headers and URL parameters; its
     * result, or its exception, comes straight back.
     */
    public static <T>  String  httpGet(String url, ArrayList<KVPair<String>> properties,  ArrayList<KVPair<String>> urlProperties, NetworkTimeOut networkTimeOut)  throws Throwable {
        return new NetworkHelper().httpGet(url,properties,urlProperties,networkTimeOut);
    }


    /**
     * Receives the outcome of downloadImage: true with the file's absolute path, or false with an
     * empty string.
     */
    public interface DownloadListener {
        void onResult(boolean success, String filePath);
    }

    /**
     * Sends a POST with no body to urlPath and returns the response as a UTF-8 string. Any
     * exception gives null, including the IOException that getInputStream throws on an error
     * status.
     */
    public static String httpPostWithUrl(String urlPath) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlPath);
            connection = (HttpURLConnection) url.openConnection();
            // 设置请求连接超时时间
            connection.setConnectTimeout(10 * 1000);
            connection.addRequestProperty("Connection", "Close");
            // 设置接收数据的时候的压缩格式
            connection.setRequestProperty("Accept-Encoding", "identity");
            // 设置请求的类型为application/json
            connection.setRequestProperty("Content-Type", "application/json");
            // 设置请求方式为post
            connection.setRequestMethod("POST");
            // getInputStream connects and sends the request, and readStream closes the stream
            // after reading it.
            byte[] bytes = readStream(connection.getInputStream());
            if (bytes == null) {
                return null;
            }
            return new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Works like httpPostWithUrl but sends a GET, returning the UTF-8 body, or null on any
     * exception.
     */
    public static String httpGetWithUrl(String urlPath) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlPath);
            connection = (HttpURLConnection) url.openConnection();
            // 设置请求连接超时时间
            connection.setConnectTimeout(10 * 1000);
            connection.addRequestProperty("Connection", "Close");
            // 设置接收数据的时候的压缩格式
            connection.setRequestProperty("Accept-Encoding", "identity");
            // 设置请求的类型为application/json
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("GET");
            byte[] bytes = readStream(connection.getInputStream());
            if (bytes == null) {
                return null;
            }
            return new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * POSTs data as a form-encoded body and returns the response decoded as UTF-8, or null on any
     * exception.
     */
    public static String httpPostText(String urlPath, String data) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlPath);
            connection = (HttpURLConnection) url.openConnection();
            // 设置请求连接超时时间
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            connection.addRequestProperty("Connection", "Close");
            // 设置接收数据的时候的压缩格式
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // 设置请求方式为post
            connection.setRequestMethod("POST");
            // The fixed length is the encoded byte count, not the character count. For example,
            // "k=é" is 4 bytes in UTF-8.
            byte[] body = data.getBytes();
            // Fixed-length streaming must be set before connect. The body is then streamed without
            // being buffered first, and exactly this many bytes must be written.
            connection.setFixedLengthStreamingMode(body.length);
            connection.connect();
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body);
            // Reading the response completes the request; an error status throws here and the
            // method returns null.
            byte[] bytes = readStream(connection.getInputStream());
            if (bytes == null) {
                return null;
            }
            return new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Sends the file as one multipart part named data, under a fresh random boundary. Any
     * exception gives null.
     */
    public static String httpPostFile(String urlPath, File file, String data) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlPath);
            connection = (HttpURLConnection) url.openConnection();
            // 设置请求连接超时时间
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            connection.addRequestProperty("Connection", "Close");
            // 设置接收数据的时候的压缩格式
            connection.setRequestProperty("Accept-Encoding", "identity");
            // The data argument becomes the form field name in the part header built below.
            String boundary = UUID.randomUUID().toString();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // 设置请求方式为post
            connection.setRequestMethod("POST");
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + data + "\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: application/octet-stream; charset=UTF-8\r\n\r\n").getBytes();
            // The whole file is read into memory first, because the exact total length must be
            // known before connecting.
            byte[] body = readStream(new FileInputStream(file));
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes();
            // For example, the tail is 44 bytes: CRLF, "--", the 36-character UUID boundary, "--"
            // and CRLF.
            connection.setFixedLengthStreamingMode(head.length + body.length + tail.length);
            connection.connect();
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(head);
            outputStream.write(body);
            outputStream.write(tail);
            byte[] bytes = readStream(connection.getInputStream());
            if (bytes == null) {
                return null;
            }
            return new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Reads the stream to its end in 1 KB chunks and returns every byte, or an empty array for an
     * empty stream. The stream is closed whether reading succeeds or throws.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
        return outputStream.toByteArray();
    }
}
