/*
 * Performs HTTP transfers over HttpURLConnection: downloading a URL into a cache folder, and
 * posting either a URL-encoded form or a multipart body of text fields and files. Both download
 * and send start from openConnection, which patches a string array on the connection by
 * reflection, installs an SSL socket factory for HTTPS and applies timeouts. The upload overloads
 * funnel into uploadForResult, which calls send with a callback that reads the response text. send
 * picks the body builder by whether any files are present and then streams the body. Log tags,
 * header names and literals come from a string table that the static initializer fills once at
 * class load.
 */
package cn.jiguang.share.android.net;

import android.content.Context;
import android.os.Build;

import cn.jiguang.share.android.helper.HashHelper;
import cn.jiguang.share.android.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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

public class HttpTransfer {
    /**
     * Used by openConnection when no NetworkTimeOut is given; it is applied only when above zero,
     * so the default of 0 leaves the connection's own timeout in place.
     */
    public static int defaultConnectTimeout;
    /**
     * Read-timeout counterpart of defaultConnectTimeout, with the same fallback for a null timeOut
     * and the same rule that 0 or less is not applied.
     */
    public static int defaultReadTimeout;

    /**
     * Built in the static initializer; all methods index it with constants from 0 to 38.
     */
    private static final String[] strings;

    public HttpTransfer() {
    }

    /**
     * Returns the absolute path of the local copy of url inside cacheFolder. With useCache, an
     * existing file under the hash name or the header-derived name is returned without reading the
     * body. A non-200 response throws a Throwable carrying the error body and status code.
     */
    public String download(Context context, String url, String cacheFolder, boolean useCache, NetworkTimeOut timeOut)
            throws Throwable {
        long t = System.currentTimeMillis();
        Logger.d(strings[28], new StringBuilder().append(strings[38]).append(url).append(strings[35]).append(cacheFolder).toString());
        File f = null;
        // The first cache probe uses the URL hash alone, so a hit needs no network traffic; files
        // saved under a header-derived name are found only by the second probe, after connecting.
        if (useCache) {
            f = new File(cacheFolder, DigestUtils.md5Hex(url));
            if (useCache && f.exists()) {
                Logger.d(strings[28], new StringBuilder().append(strings[27]).append(System.currentTimeMillis() - t).toString());
                return f.getAbsolutePath();
            }
        }
        HttpURLConnection hc = openConnection(url, timeOut);
        hc.connect();
        int responseCode = hc.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            Map<String, List<String>> map = hc.getHeaderFields();
            String filename = null;
            Object list = null;
            if (map != null && (list = map.get(strings[32])) != null && ((List) list).size() > 0) {
                String[] arr = ((String) ((List) list).get(0)).split("");
                for (String seg : arr) {
                    if (seg.trim().startsWith(strings[34])) {
                        filename = seg.split("")[1];
                        if (filename.startsWith("") && filename.endsWith("")) {
                            filename = filename.substring(1, filename.length() - 1);
                        }
                    }
                }
            }
            if (filename != null) {
                // getName keeps only the last path element, so a header value such as
                // "../../x.apk" becomes "x.apk" and the file lands directly in cacheFolder; empty,
                // "." and ".." are dropped in favour of the hash name.
                filename = new File(filename).getName();
                if (filename.length() == 0 || ".".equals(filename) || "..".equals(filename)) {
                    filename = null;
                }
            }
            if (filename == null) {
                // The fallback name is the URL hash plus an extension taken from the content-type
                // header when it starts with the table prefix, else from the last URL segment. The
                // URL extension is used only when that header exists, the dot is not the segment's
                // first character, and the extension with its dot is under 10 characters: for
                // ".../a/photo.jpeg", i is 5 and 10 - 5 = 5, so ".jpeg" is appended.
                filename = DigestUtils.md5Hex(url);
                list = null;
                if (map != null && (list = map.get(strings[18])) != null && ((List) list).size() > 0) {
                    String ct = (String) ((List) list).get(0);
                    if (ct == null) {
                        ct = "";
                    } else {
                        ct = ct.trim();
                    }
                    if (ct.startsWith(strings[33])) {
                        ct = ct.substring(strings[33].length());
                        // One subtype value is swapped for another table entry before it is used
                        // as the extension.
                        if (strings[4].equals(ct)) {
                            ct = strings[0];
                        }
                        filename = new StringBuilder().append(filename).append("").append(ct).toString();
                    } else {
                        int i = url.lastIndexOf('/');
                        String seg = null;
                        if (i > 0) {
                            seg = url.substring(i + 1);
                        }
                        if (seg != null && seg.length() > 0) {
                            i = seg.lastIndexOf('.');
                            if (i > 0 && seg.length() - i < 10) {
                                filename = new StringBuilder().append(filename).append(seg.substring(i)).toString();
                            }
                        }
                    }
                }
            }
            f = new File(cacheFolder, filename);
            // Second cache probe, now with the final name; the open connection is dropped without
            // reading the body.
            if (useCache && f.exists()) {
                hc.disconnect();
                Logger.d(strings[28], new StringBuilder().append(strings[27]).append(System.currentTimeMillis() - t).toString());
                return f.getAbsolutePath();
            }
            // Creates cacheFolder if missing; the mkdirs result is not checked, so a failure
            // surfaces when the FileOutputStream is opened.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            // An existing file, reachable here when useCache is false, is deleted so the new
            // download replaces it.
            if (f.exists()) {
                f.delete();
            }
            // finish turns true only after the last byte is flushed, letting the finally block
            // tell a full copy from a partial one.
            boolean finish = false;
            InputStream is = null;
            FileOutputStream fs = null;
            try {
                is = hc.getInputStream();
                fs = new FileOutputStream(f);
                byte[] buf = new byte[1024];
                // read returns -1 at end of stream, which ends the copy loop.
                for (int cnt = is.read(buf); cnt > 0; cnt = is.read(buf)) {
                    fs.write(buf, 0, cnt);
                }
                fs.flush();
                finish = true;
            } finally {
                // a partially written file is removed before the error propagates
                if (!finish && f.exists()) {
                    f.delete();
                }
                if (is != null) {
                    is.close();
                }
                if (fs != null) {
                    fs.close();
                }
                hc.disconnect();
            }
        } else {
            // For any status other than 200, the error body is read as lines joined by '\n'; an
            // empty stream stands in when the connection offers none.
            StringBuilder sb = new StringBuilder();
            InputStream es = hc.getErrorStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(es == null ? new ByteArrayInputStream(new byte[0]) : es,
                    Charset.forName(strings[30])));
            try {
                for (String ln = r.readLine(); ln != null; ln = r.readLine()) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(ln);
                }
            } finally {
                r.close();
                hc.disconnect();
            }
            HashMap<String, Object> errorInfo = new HashMap<String, Object>();
            errorInfo.put(strings[37], sb.toString());
            errorInfo.put(strings[36], Integer.valueOf(responseCode));
            // The message is the HashHelper rendering of a map holding the error text and the
            // numeric status code, so callers can recover both from it.
            throw new Throwable(new HashHelper().fromHashMap(errorInfo));
        }
        Logger.i(strings[28], new StringBuilder().append(strings[27]).append(System.currentTimeMillis() - t).toString());
        return f.getAbsolutePath();
    }

    /**
     * Single-file upload with chunkSize 0, which send passes to setChunkedStreamingMode so the
     * connection picks its default chunk length.
     */
    public String upload(String url, ArrayList<Pair<String>> params, Pair<String> filePart, ArrayList<Pair<String>> heads,
                         NetworkTimeOut timeOut) throws Throwable {

        return upload(url, params, filePart, heads, 0, timeOut);
    }

    public String upload(String url, ArrayList<Pair<String>> params, Pair<String> filePart, ArrayList<Pair<String>> heads,
                         int chunkSize, NetworkTimeOut timeOut) throws Throwable {
        ArrayList<Pair<String>> files = new ArrayList<Pair<String>>();
        // The file is included only if its path exists; otherwise the list stays empty and send
        // posts a URL-encoded form of params alone.
        if (filePart != null && filePart.value != null) {
            File f = new File(filePart.value);
            if (f.exists()) {
                files.add(filePart);
            }
        }
        return uploadForResult(url, params, files, heads, chunkSize, timeOut);
    }

    public String uploadForResult(String url, ArrayList<Pair<String>> params, ArrayList<Pair<String>> files,
                                  ArrayList<Pair<String>> heads, int chunkSize, NetworkTimeOut timeOut) throws Throwable {
        // The map is a mutable holder the anonymous callback can write into, since local variables
        // it captures must be effectively final.
        @SuppressWarnings({"rawtypes", "unchecked"}) final HashMap<String, String> result = new HashMap();
        send(url, params, files, heads, chunkSize,
                new ResponseCallback() {
                    @Override
                    public void onResponse(HttpURLConnection hc) throws Throwable {
                        // getInputStream throws for error status codes, so such a failure
                        // propagates out of send instead of yielding text.
                        InputStream is = hc.getInputStream();
                        StringBuilder sb = new StringBuilder();
                        BufferedReader r = new BufferedReader(new InputStreamReader(is, Charset.forName(strings[30])));
                        for (String ln = r.readLine(); ln != null; ln = r.readLine()) {
                            if (sb.length() > 0) {
                                sb.append('\n');
                            }
                            sb.append(ln);
                        }
                        result.put(strings[31], sb.toString());
                    }

                }, timeOut);
        return result.get(strings[31]);
    }

    /**
     * Opens the connection, builds the body, applies headers, writes the body, then hands the
     * connection to cb and disconnects. With no files the body length is known, so fixed-length
     * streaming is set; with files, a chunkSize of 0 or more enables chunked streaming and a
     * negative one leaves both modes unset.
     */
    public void send(String url, ArrayList<Pair<String>> params, ArrayList<Pair<String>> files,
                     ArrayList<Pair<String>> heads, int chunkSize, ResponseCallback cb,
                     NetworkTimeOut timeOut) throws Throwable {
        long t = System.currentTimeMillis();
        Logger.i(strings[28], strings[29] + url);
        HttpURLConnection hc = openConnection(url, timeOut);
        hc.setDoOutput(true);
        StreamSource src = null;
        if (files == null || files.size() <= 0) {
            src = buildFormBody(hc, url, params);
            // The fixed length is the full size of the encoded form, taken from the TextBody
            // before any byte is written.
            hc.setFixedLengthStreamingMode((int) src.length());
        } else {
            src = buildMultipartBody(hc, url, params, files);
            if (chunkSize >= 0) {
                hc.setChunkedStreamingMode(chunkSize);
            }
        }
        // Custom headers are set after the body builder sets its own request property, so an entry
        // in heads with the same key replaces it, since setRequestProperty overwrites.
        if (heads != null) {
            for (Pair<String> head : heads) {
                hc.setRequestProperty(head.key, head.value);
            }
        }
        InputStream is = null;
        try {
            hc.connect();
            OutputStream os = hc.getOutputStream();
            is = src.getInputStream();
            int len = 0;
            byte[] buf = new byte[65536];
            for (len = is.read(buf); len > 0; len = is.read(buf)) {
                os.write(buf, 0, len);
            }
            os.flush();
            os.close();
        } catch (Throwable e) {
            hc.disconnect();
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        // The response is read only through cb; with no callback the connection is dropped unread.
        if (cb != null) {
            try {
                cb.onResponse(hc);
            } finally {
                hc.disconnect();
            }
        } else {
            hc.disconnect();

        }
        Logger.i(strings[28], new StringBuilder().append(strings[27]).append(System.currentTimeMillis() - t)
                .toString());
    }

    /**
     * Lays out the body as a sequence of sources: one text part with every form field, then for
     * each file a header text, the file's bytes and a closing line, then the final boundary
     * marker. A random UUID is the boundary and is also written into the request header.
     */
    private StreamSource buildMultipartBody(HttpURLConnection hc, String url, ArrayList<Pair<String>> params,
                                            ArrayList<Pair<String>> files) throws IOException {
        final String boundary = UUID.randomUUID().toString();
        hc.setRequestProperty(strings[18], new StringBuilder().append(strings[12]).append(boundary)
                .toString());
        CompositeSource src = new CompositeSource();
        TextBody tb = new TextBody();
        if (params != null) {
            for (Pair<String> param : params) {
                tb.append(strings[13]).append(boundary).append(strings[17]);
                tb.append(strings[11]).append(param.key).append(strings[2]);
                tb.append(param.value).append(strings[17]);
            }
        }
        // The field text is added even when params is null, giving an empty leading source.
        src.addSource(tb);
        for (Pair<String> fv : files) {
            tb = new TextBody();
            File file = new File(fv.value);
            tb.append(strings[13]).append(boundary).append(strings[17]);
            tb.append(strings[11]).append(fv.key).append(strings[9]).append(file.getName()).append(strings[3]);
            // The content type is resolved in order: the platform file-name map, fixed extension
            // matches from the table, a guess from the file's leading bytes, then a table default.
            String contentType = URLConnection.getFileNameMap().getContentTypeFor(fv.value);
            if (contentType == null || contentType.length() <= 0) {
                if (fv.value.toLowerCase().endsWith(strings[0]) || fv.value.toLowerCase().endsWith(strings[4])) {
                    contentType = strings[14];
                } else if (fv.value.toLowerCase().endsWith(strings[5])) {
                    contentType = strings[15];
                } else if (fv.value.toLowerCase().endsWith(strings[7])) {
                    contentType = strings[1];
                } else {
                    // fall back to sniffing the file content
                    FileInputStream fis = new FileInputStream(fv.value);
                    contentType = URLConnection.guessContentTypeFromStream(fis);
                    fis.close();
                    if (contentType == null || contentType.length() <= 0) {
                        contentType = strings[8];
                    }
                }
            }
            tb.append(strings[10]).append(contentType).append(strings[6]);
            src.addSource(tb);
            // The file's bytes come from a FileSource set to the path, placed between the part
            // header and the closing line.
            FileSource fsrc = new FileSource();
            fsrc.setPath(fv.value);
            src.addSource(fsrc);
            tb = new TextBody();
            tb.append(strings[17]);
            src.addSource(tb);
        }
        tb = new TextBody();
        tb.append(strings[13]).append(boundary).append(strings[16]);
        src.addSource(tb);
        return src;
    }

    /**
     * The form body is a single TextBody of the encoded params, empty when params is null, with
     * the request header set to a fixed table value.
     */
    private StreamSource buildFormBody(HttpURLConnection hc, String url, ArrayList<Pair<String>> params) {
        hc.setRequestProperty(strings[18], strings[19]);
        TextBody tb = new TextBody();
        if (params != null) {
            tb.append(encodeParams(params));
        }
        return tb;
    }

    /**
     * Joins params as key=value pairs separated by '&', URL-encoding both sides with the table's
     * charset; a null value yields an empty string, so ("a","1"),("b",null) gives "a=1&b=".
     */
    private String encodeParams(ArrayList<Pair<String>> params) {
        StringBuilder sb = new StringBuilder();
        for (Pair<String> param : params) {
            String key = DigestUtils.urlEncode(param.key, strings[30]);
            String val = "";
            if (param.value != null) {
                val = DigestUtils.urlEncode(param.value, strings[30]);
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(val);
        }
        return sb.toString();
    }

    /**
     * Returns an unconnected connection; callers connect it themselves.
     */
    private HttpURLConnection openConnection(String url, NetworkTimeOut timeOut) throws Throwable {
        URL u = new URL(url);
        HttpURLConnection hc = (HttpURLConnection) u.openConnection();
        Object fieldValue = null;
        final String ownerClass = strings[20];
        String fieldName = strings[22];
        boolean staticField = false;
        // Extends a string array read by reflection, first from the connection, then from a static field.
        try {
            // The first attempt reads an instance field on the connection; failures are swallowed
            // so the fallback runs.
            fieldValue = staticField ? ReflectHelper.getStaticField(ownerClass, fieldName) : ReflectHelper.getField(hc, fieldName);
        } catch (Throwable th) {
        }
        if (fieldValue == null) {
            // The second attempt reads a static field of the class named by ownerClass, and
            // staticField records where the value was found so the write-back targets the same
            // place.
            fieldName = strings[24];
            staticField = true;
            try {
                fieldValue = staticField ? ReflectHelper.getStaticField(ownerClass, fieldName) : ReflectHelper.getField(hc, fieldName);
            } catch (Throwable th) {
            }
        }
        if (fieldValue != null) {
            // The array is copied into one a slot longer with the table entry placed last, so a
            // 7-entry array becomes 8 entries with the old ones in order. If neither lookup found
            // a value nothing changes; existing entries are not checked, so each call on a static
            // field adds another copy.
            String[] values = (String[]) fieldValue;
            String[] newValues = new String[values.length + 1];
            System.arraycopy(values, 0, newValues, 0, values.length);
            newValues[values.length] = strings[23];
            if (staticField) {
                ReflectHelper.setStaticField(ownerClass, fieldName, newValues);
            } else {
                ReflectHelper.setField(hc, fieldName, newValues);
            }
        }
        // On API levels below Froyo a system property from the table is set before use.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty(strings[25], strings[26]);
        }
        if (hc instanceof HttpsURLConnection) {
            // HTTPS connections get a socket factory from an SSLContext initialized with a
            // DefaultTrustManager built on a null KeyStore, plus the strict hostname verifier from
            // the Apache library.
            X509HostnameVerifier verifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
            HttpsURLConnection httpsConn = (HttpsURLConnection) hc;
            SSLContext ctx = SSLContext.getInstance(strings[21]);
            TrustManager[] trustManagers = new TrustManager[]{new DefaultTrustManager((KeyStore) null)};
            ctx.init(null, trustManagers, new SecureRandom());
            httpsConn.setSSLSocketFactory(ctx.getSocketFactory());
            httpsConn.setHostnameVerifier(verifier);
        }
        // A null timeOut falls back to the static defaults; only positive values are applied, so 0
        // or a negative number keeps the connection's existing timeout.
        int connectTimeout = timeOut == null ? defaultConnectTimeout : timeOut.connectionTimeout;
        if (connectTimeout > 0) {
            hc.setConnectTimeout(connectTimeout);
        }
        int readTimeout = timeOut == null ? defaultReadTimeout : timeOut.readTimout;
        if (readTimeout > 0) {
            hc.setReadTimeout(readTimeout);
        }
        return hc;
    }

    static {
        // Each entry is decoded by XOR with a five-value rolling key.
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // One slot per encoded entry; the 39 here match the 39 literals above and the highest
        // index used, 38.
        String[] tmp = new String[39];
        for (int j = 0; j < tmp.length; j++) {
            char[] cs = encoded[j].toCharArray();
            for (int i = 0; i < cs.length; i++) {
                int k;
                switch (i % 5) {
                    case 0:
                        k = 62;
                        break;
                    case 1:
                        k = 114;
                        break;
                    case 2:
                        k = 59;
                        break;
                    case 3:
                        k = 81;
                        break;
                    default:
                        k = 83;
                        break;
                }
                cs[i] = (char) (cs[i] ^ k);
            }
            // Interning makes equal entries share one instance.
            tmp[j] = new String(cs).intern();
        }
        // The table is published only after every entry is decoded.
        strings = tmp;
    }
}
