/*
 * Sends blocking HTTP requests over HttpURLConnection: a GET that returns the body as text, a
 * download that saves the body into a cache folder and returns the file path, and form or
 * multipart POSTs whose response goes to a ResponseHandler. Every request first passes through
 * openConnection, which tries to add PATCH to the allowed methods by reflection, sets up TLS for
 * HTTPS and applies timeouts. A failed status becomes a Throwable whose message is the HashHelper
 * form of a map holding the "error" body text and the "status" code. httpPostForResponse gets its
 * result back through a map shared with a ResponseCapture.
 */
package cn.jiguang.share.android.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.share.android.helper.HashHelper;
import cn.jiguang.share.android.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class NetworkHelper {
    /**
     * Static and shared by every instance; used only when a request passes a null NetworkTimeOut,
     * and a value of 0 or less leaves the connection's own default, since openConnection sets only
     * positive timeouts.
     */
    public static int defaultConnectTimeout;
    public static int defaultReadTimeout;

    /**
     * 同步HTTP Get请求。
     *
     * @param urlString      Url地址。
     * @param args           需要拼接到url的参数列表。可以为null。
     * @param headers        HTTP请求头列表。可以为null。
     * @param networkTimeOut 超时参数。如果为null，使用默认的超时配置。
     * @return 请求结果。
     * @throws Throwable 出错时抛出异常。当出现非200错误时，Throwable中附带服务器端返回的响应内容和状态码。
     */
    public String httpGet(String urlString, ArrayList<KVPair<String>> args, ArrayList<KVPair<String>> headers,
            NetworkTimeOut networkTimeOut) throws Throwable {
        // The start time feeds only the elapsed-time log on the success path.
        long now = System.currentTimeMillis();
        Logger.d("NetworkHelper", "httpGet: " + urlString);

        // The query is appended only when args yields at least one pair, so an empty list leaves
        // the URL unchanged.
        if (args != null) {
            String queryString = buildQueryString(args);
            if (queryString.length() > 0) {
                urlString += ("?" + queryString);
            }
        }

        HttpURLConnection conn;
        conn = openConnection(urlString, networkTimeOut);
        // Headers must be set before connect(), because HttpURLConnection rejects request
        // properties once connected.
        if (headers != null) {
            for (KVPair<String> header : headers) {
                conn.setRequestProperty(header.name, header.value);
            }
        }

        conn.connect();

        // 读取响应
        String response = null;
        int responseCode = conn.getResponseCode();
        // Only exactly 200 counts as success here, so a 204 or other 2xx code takes the error
        // branch.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            StringBuilder sb = new StringBuilder();
            InputStreamReader r = new InputStreamReader(conn.getInputStream(), Charset.forName("utf-8"));
            BufferedReader br = new BufferedReader(r);
            try {
                String line = br.readLine();
                while (line != null) {
                    // Lines are joined with '\n', so "a\r\nb\n" comes back as "a\nb": line endings
                    // are normalized and a trailing newline is dropped.
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                    line = br.readLine();
                }
            } finally {
                br.close();
                conn.disconnect();
            }
            response = sb.toString();
            Logger.d("NetworkHelper", "use time: " + (System.currentTimeMillis() - now));
        } else {
            StringBuilder sb = new StringBuilder();
            InputStream es = conn.getErrorStream();
            // getErrorStream can return null when the server sent no body; reading an empty stream
            // instead gives an "error" value of "".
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
                conn.disconnect();
            }

            HashMap retMap = new HashMap();
            retMap.put("error", sb.toString());
            retMap.put("status", responseCode);

            // 对错误对象进行序列化
            String msg = new HashHelper().fromHashMap(retMap);
            // Callers get the status and body only through this message, so they must parse the
            // HashHelper string to tell the error apart.
            throw new Throwable(msg);
        }

        return response;
    }

    /**
     * Returns the absolute path of the downloaded or cached file; the cache is checked twice, once
     * before connecting with the bare URL digest as the name and once after the final name is
     * known from the response headers.
     */
    public String downloadFile(Context context, String urlString, String cacheFolder, boolean useCache,
            NetworkTimeOut networkTimeOut) throws Throwable {
        long now = System.currentTimeMillis();
        Logger.d("NetworkHelper", "downloading: " + urlString + ",cacheFolder:" + cacheFolder);

        // 使用缓存时，若缓存文件已存在则直接返回
        if (useCache) {
            // This name has no extension, so it only hits a file that an earlier download saved
            // without one; files saved with an extension are found by the second check, after
            // connecting.
            File tmpfile = new File(cacheFolder, DigestUtils.digestHex(urlString));
            if (useCache && tmpfile.exists()) {
                Logger.d("NetworkHelper", "use time: " + (System.currentTimeMillis() - now));
                return tmpfile.getAbsolutePath();
            }
        }

        HttpURLConnection conn;
        conn = openConnection(urlString, networkTimeOut);

        conn.connect();

        // 读取响应
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            StringBuilder sb = new StringBuilder();
            InputStream es = conn.getErrorStream();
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
                conn.disconnect();
            }

            HashMap retMap = new HashMap();
            retMap.put("error", sb.toString());
            retMap.put("status", responseCode);

            String msg = new HashHelper().fromHashMap(retMap);
            throw new Throwable(msg);
        }

        // 确定文件名：先根据Content-Disposition，否则根据url生成，并根据Content-Type或url补充扩展名
        Map<String, List<String>> properties = conn.getHeaderFields();
        String filename = null;
        if (properties != null) {
            List<String> dispositions = properties.get("Content-Disposition");
            if (dispositions != null && dispositions.size() > 0) {
                // Only the first Content-Disposition value is parsed; for `attachment;
                // filename="a.png"` the part ` filename="a.png"` splits on '=' to `"a.png"`, and
                // the quotes are then stripped to give a.png.
                for (String val : dispositions.get(0).split(";")) {
                    if (val.trim().startsWith("filename")) {
                        filename = val.split("=")[1];
                        if (filename.startsWith("\"") && filename.endsWith("\"")) {
                            filename = filename.substring(1, filename.length() - 1);
                        }
                        // getName() keeps only the last path segment, so "../x/a.png" becomes
                        // "a.png"; an empty name, "." or ".." is dropped and the name falls back
                        // to the URL digest.
                        filename = new File(filename).getName();
                        if (filename.length() == 0 || ".".equals(filename) || "..".equals(filename)) filename = null;
                    }
                }
            }
        }

        if (filename == null) {
            // 根据url生成文件名
            filename = DigestUtils.digestHex(urlString);
            if (properties != null) {
                List<String> contents = properties.get("Content-Type");
                if (contents != null && contents.size() > 0) {
                    String contentType = contents.get(0);
                    if (contentType == null) contentType = "";
                    else contentType = contentType.trim();

                    // The image subtype becomes the extension, with jpeg shortened: "image/png"
                    // gives digest + ".png" and "image/jpeg" gives digest + ".jpg".
                    if (contentType.startsWith("image/")) {
                        String ext = contentType.substring("image/".length());
                        if ("jpeg".equals(ext)) ext = "jpg";
                        filename = filename + "." + ext;
                    }
                    else {
                        // 不是image
                        // 看最后一段有没有点，长度<10个字符，则认为是扩展名
                        int index = urlString.lastIndexOf('/');
                        String lastPart = null;
                        if (index > 0) lastPart = urlString.substring(index + 1);

                        if (lastPart != null && lastPart.length() > 0) {
                            index = lastPart.lastIndexOf('.');
                            if (index > 0 && lastPart.length() - index < 10) {
                                filename = filename + lastPart.substring(index);
                            }
                        }
                    }
                }
            }
        }

        // The second cache check uses the final name; on a hit the already-open connection is
        // dropped without reading its body.
        File file = new File(cacheFolder, filename);
        if (useCache && file.exists()) {
            conn.disconnect();
            Logger.d("NetworkHelper", "use time: " + (System.currentTimeMillis() - now));
            return file.getAbsolutePath();
        }

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // Without the cache, an existing file of the same name is removed so that the new download
        // replaces it.
        if (file.exists()) file.delete();

        InputStream in = null;
        FileOutputStream output = null;
        try {
            in = conn.getInputStream();
            output = new FileOutputStream(file);

            // Copies in 1 KB pieces until read returns 0 or -1.
            byte[] buffer = new byte[1024];
            int readBytes = in.read(buffer);
            while (readBytes > 0) {
                output.write(buffer, 0, readBytes);
                readBytes = in.read(buffer);
            }

            output.flush();
        }
        catch (Throwable t) {
            // 清除下载失败的文件
            if (file.exists()) file.delete();
            throw t;
        }
        finally {
            if (in != null) in.close();
            if (output != null) output.close();
            conn.disconnect();
        }

        Logger.i("NetworkHelper", "use time: " + (System.currentTimeMillis() - now));
        return file.getAbsolutePath();
    }

    /**
     * Passes a chunkSize of 0, which means chunked upload at the connection's default chunk size
     * when a file part is present.
     */
    public <T> String httpPostSinglePart(String urlString, ArrayList<KVPair<String>> args,
            KVPair<T> filePart, ArrayList<KVPair<String>> headers,
            NetworkTimeOut networkTimeOut) throws Throwable {
        return httpPostSinglePartWithChunk(urlString, args, filePart, headers, 0, networkTimeOut);
    }

    public <T> String httpPostSinglePartWithChunk(String urlString, ArrayList<KVPair<String>> args,
            KVPair<T> filePart, ArrayList<KVPair<String>> headers, int chunkSize,
            NetworkTimeOut networkTimeOut) throws Throwable {
        // The part is kept only if its String path exists or its byte[] is non-empty; otherwise
        // the list stays empty and httpPost sends a URL-encoded form body instead of multipart.
        ArrayList<KVPair<T>> extFiles = new ArrayList<KVPair<T>>();
        if (filePart != null && filePart.value != null) {
            T value = filePart.value;
            if (value instanceof String) {
                if (new File((String) value).exists()) {
                    extFiles.add(filePart);
                }
            }
            else if (value instanceof byte[]) {
                if (((byte[]) value).length > 0) extFiles.add(filePart);
            }
        }

        return httpPostForResponse(urlString, args, extFiles, headers, chunkSize, networkTimeOut);
    }

    /**
     * 
     * @param urlString  服务接口URL。
     * @param fields     表单的HTTP参数列表；可以为null。
     * @param files      HTTP上传文件列表；可以为null。
     * @param headers    请求的Http头。可以为null。
     * @param chunkSize  按块大小上传；传负数表示不按块上传；传0表示按默认大小上传；传正数表示指定块大小。
     * @param networkTimeOut 网络超时配置。如果为null，使用默认的超时配置。
     * @return 服务器的响应内容。
     * @throws Throwable 出错时抛出异常。
     */
    @SuppressWarnings("unchecked")
    public <T> String httpPostForResponse(String urlString, ArrayList<KVPair<String>> fields,
            ArrayList<KVPair<T>> files, ArrayList<KVPair<String>> headers, int chunkSize,
            NetworkTimeOut networkTimeOut) throws Throwable {
        // onResponse either stores the body under "resp" or throws, so a normal return carries the
        // response text.
        HashMap captor = new HashMap();
        httpPost(urlString, fields, files, headers, chunkSize, new ResponseCapture(this, captor),
                networkTimeOut);
        return (String) captor.get("resp");
    }

    /**
     * Post数据，并通过responseHandler处理响应。
     * 
     * @param urlString      请求的URL。
     * @param fields         普通字段列表。通常用以填写表单参数。可以为null。
     * @param files          文件字段列表。通常用以提交文件。可以为null。T可以为String或byte[]。当为String时，
     *                       表示文件的路径；当为byte[]时，表示文件数据，服务器接收到的文件名为当前时间戳。
     * @param headers        指定请求的headers。可以为null。
     * @param chunkSize      按块大小上传；传负数表示不按块上传；传0表示按默认大小上传；传正数表示指定块大小。
     * @param responseHandler 用以处理服务器Response。可以为null。
     * @param networkTimeOut 网络超时配置。如果为null，使用默认的超时配置。
     * @throws Throwable     出错时抛出异常。
     */
    public <T> void httpPost(String urlString, ArrayList<KVPair<String>> fields,
            ArrayList<KVPair<T>> files, ArrayList<KVPair<String>> headers, int chunkSize,
            ResponseHandler responseHandler, NetworkTimeOut networkTimeOut) throws Throwable {
        long now = System.currentTimeMillis();
        Logger.i("NetworkHelper", "httpPost: " + urlString);
        HttpURLConnection conn = openConnection(urlString, networkTimeOut);
        // Enabling output makes the connection send a body, which HttpURLConnection sends as a
        // POST when the method is left at its default.
        conn.setDoOutput(true);

        StreamSource body;
        if (files != null && files.size() > 0) {
            body = buildMultipartBody(conn, urlString, fields, files);
            // Transfer-Encoding
            if (chunkSize >= 0) conn.setChunkedStreamingMode(chunkSize);
        }
        else {
            body = buildFormBody(conn, urlString, fields);
            // The form body's length is known up front, so it is sent with a fixed Content-Length,
            // which must be set before connect().
            conn.setFixedLengthStreamingMode((int) body.length());
        }

        // Headers are applied after the body builders, so a caller's Content-Type header overrides
        // the one they set.
        if (headers != null) {
            for (KVPair<String> header : headers) {
                conn.setRequestProperty(header.name, header.value);
            }
        }

        InputStream input = null;
        try {
            conn.connect();
            OutputStream os = conn.getOutputStream();

            // 写post content
            input = body.getInputStream();
            // The body is streamed to the connection in 64 KB pieces from whatever sources the
            // builder assembled.
            byte[] buffer = new byte[1024 * 64];
            int readBytes = input.read(buffer);
            while (readBytes > 0) {
                os.write(buffer, 0, readBytes);
                readBytes = input.read(buffer);
            }
            os.flush();

            // Closing the output stream completes the request body before the handler reads the
            // response.
            os.close();

            if (responseHandler != null) {
                // The handler runs before the finally block disconnects, so it must read
                // everything it needs during this call.
                responseHandler.onResponse(conn);
            }
        }
        catch (Throwable t) {
            throw t;
        }
        finally {
            if (input != null) input.close();
            conn.disconnect();
        }

        Logger.i("NetworkHelper", "use time: " + (System.currentTimeMillis() - now));
    }

    private <T> StreamSource buildMultipartBody(HttpURLConnection conn,
            String urlString, ArrayList<KVPair<String>> fields, ArrayList<KVPair<T>> files) throws Throwable {
        // A random UUID is used as the part delimiter, so it is unlikely to appear inside field
        // values or file data.
        String boundaryString = UUID.randomUUID().toString();

        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                + boundaryString);

        CompositeSource multipartBody = new CompositeSource();

        // 普通参数
        TextBody text = new TextBody();
        if (fields != null) {
            for (KVPair<String> kv : fields) {
                text.append("--").append(boundaryString).append("\r\n");
                text.append("Content-Disposition: form-data; name=\"").append(kv.name).append("\"\r\n\r\n");
                text.append(kv.value).append("\r\n");
            }
        }

        multipartBody.addSource(text);

        // 文件
        for (KVPair<T> file : files) {
            TextBody part = new TextBody();
            T content = file.value;
            // A byte[] part is named with the current time in milliseconds, and a String part with
            // the last segment of its path.
            String filename = String.valueOf(System.currentTimeMillis());
            if (content instanceof String) {
                filename = new File((String) content).getName();
            }

            part.append("--").append(boundaryString).append("\r\n");
            part.append("Content-Disposition: form-data; name=\"").append(file.name)
                    .append("\"; filename=\"").append(filename)
                    .append("\"\r\n");

            String contentType = null;
            if (content instanceof String) {
                // The type is looked up from the file-name map first, then from the name's ending
                // ("photo.JPG" lowercased ends with "jpg" and gives image/jpeg), then by sniffing
                // the file's content, and application/octet-stream is the last fallback.
                contentType = URLConnection.getFileNameMap().getContentTypeFor((String) content);
                if (contentType == null || contentType.length() <= 0) {
                    if (((String) content).toLowerCase().endsWith("jpg") || (((String) content).toLowerCase().endsWith(
                            "jpeg"))) {
                        contentType = "image/jpeg";
                    } else if (((String) content).toLowerCase().endsWith("png")) {
                        contentType = "image/png";
                    } else if (((String) content).toLowerCase().endsWith("gif")) {
                        contentType = "image/gif";
                    } else {
                        FileInputStream fin = new FileInputStream((String) content);
                        contentType = URLConnection.guessContentTypeFromStream(fin);
                        fin.close();

                        if (contentType == null || contentType.length() <= 0) {
                            // application/octet-stream: 二进制流数据
                            contentType = "application/octet-stream";
                        }
                    }
                }
            }
            else if (content instanceof byte[]) {
                // 可能不准。
                ByteArrayInputStream input = new ByteArrayInputStream((byte[]) content);
                contentType = URLConnection.guessContentTypeFromStream(input);
                input.close();

                if (contentType == null || contentType.length() <= 0) {
                    // application/octet-stream: 二进制流数据
                    contentType = "application/octet-stream";
                }
            }
            // For String and byte[] values the steps above always leave a non-empty type, so the
            // part gets its Content-Type line and the blank line that ends the part headers.
            if (!TextUtils.isEmpty(contentType)) {
                part.append("Content-Type: ").append(contentType).append("\r\n\r\n");
            }
            multipartBody.addSource(part);

            // The payload reads the data from the path at send time, or from the bytes held in
            // memory.
            FileDataSource payload = new FileDataSource();
            if (content instanceof String) {
                payload.setFile((String) content);
            }
            else if (content instanceof byte[]) {
                payload.setData((byte[]) content);
            }
            multipartBody.addSource(payload);

            // 每个文件的末尾都有一个"\r\n"
            part = new TextBody();
            part.append("\r\n");
            multipartBody.addSource(part);
        }

        TextBody closing = new TextBody();
        // The closing delimiter carries a trailing "--" to mark the end of the multipart body.
        closing.append("--").append(boundaryString).append("--\r\n");
        multipartBody.addSource(closing);

        return multipartBody;
    }

    private StreamSource buildFormBody(HttpURLConnection conn, String urlString,
            ArrayList<KVPair<String>> fields) {
        // With null fields the body is empty, and httpPost then sends a Content-Length of 0.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        TextBody body = new TextBody();
        if (fields != null) {
            String queryString = buildQueryString(fields);
            body.append(queryString);
        }
        return body;
    }

    /**
     * Keys and values are URL-encoded as UTF-8 and a null value is sent as empty, so
     * [("a","1"),("b",null)] gives "a=1&b="; an empty list gives "".
     */
    private String buildQueryString(ArrayList<KVPair<String>> args) {
        StringBuilder sb = new StringBuilder();
        for (KVPair<String> arg : args) {
            String key = DigestUtils.urlEncode(arg.name, "utf-8");
            String value = "";
            if (arg.value != null) {
                value = DigestUtils.urlEncode(arg.value, "utf-8");
            }

            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(value);
        }
        return sb.toString();
    }

    private HttpURLConnection openConnection(String urlString, NetworkTimeOut networkTimeOut)
            throws Throwable {
        URL url = new URL(urlString);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // 允许使用更多的HTTP方法
        {
            // It tries the instance field "methodTokens" first and then the static
            // "PERMITTED_USER_METHODS" on HttpURLConnection; failures are swallowed, so if neither
            // can be read the connection is left as it was.
            String fieldName = "methodTokens";
            boolean isStatic = false;

            Object fieldValue = null;
            try {
                if (isStatic) {
                    fieldValue = ReflectHelper.getStaticField("HttpURLConnection",
                            fieldName);
                }
                else {
                    fieldValue = ReflectHelper.getField(conn, fieldName);
                }
            }
            catch (Throwable t) {
            }

            if (fieldValue == null) {
                fieldName = "PERMITTED_USER_METHODS";
                isStatic = true;

                try {
                    if (isStatic) {
                        fieldValue = ReflectHelper.getStaticField("HttpURLConnection",
                                fieldName);
                    }
                    else {
                        fieldValue = ReflectHelper.getField(conn, fieldName);
                    }
                }
                catch (Throwable t) {
                }
            }

            // The array is copied with "PATCH" added at the end; in the static case the new array
            // replaces the field for all connections in the process.
            if (fieldValue != null) {
                String[] values = (String[]) fieldValue;
                String[] newValues = new String[values.length + 1];
                System.arraycopy(values, 0, newValues, 0, values.length);
                newValues[values.length] = "PATCH";

                if (isStatic) {
                    ReflectHelper.setStaticField("HttpURLConnection",
                            fieldName, newValues);
                }
                else {
                    ReflectHelper.setField(conn, fieldName, newValues);
                }
            }
        }

        // On versions before FROYO, keep-alive is turned off through a system property, which
        // affects all later connections.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        // https
        if (conn instanceof HttpsURLConnection) {
            // 获取域名验证器
            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            // 设置SSL套接字
            httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
            // 设置主机名验证器
            httpsConn.setHostnameVerifier(hostnameVerifier);
        }

        // Timeouts come from the argument, or from the static defaults when it is null, and only
        // positive values are applied.
        int connectTimeout = (networkTimeOut == null) ? defaultConnectTimeout : networkTimeOut.connectionTimeout;
        if (connectTimeout > 0) conn.setConnectTimeout(connectTimeout);

        int readTimeout = (networkTimeOut == null) ? defaultReadTimeout : networkTimeOut.readTimout;
        if (readTimeout > 0) conn.setReadTimeout(readTimeout);

        return conn;
    }
}
