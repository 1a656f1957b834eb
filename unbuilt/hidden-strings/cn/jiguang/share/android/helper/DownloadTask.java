/*
 * Runs on its own thread to fetch one URL over HttpURLConnection and store the body in a file
 * under saveDir, reporting through the callback's onResult. Request headers come from
 * HttpManager.addHttpURLConnectRequestProperty, plus one extra property from a string table filled
 * in the static initializer. If a local file already matches a non-zero Content-Length, it is
 * reported at once without rereading the body. Otherwise the file is recreated and the stream is
 * copied into it in 1 KB chunks. A non-200 status, an Exception or an AssertionError reports false
 * with an empty path.
 */
package cn.jiguang.share.android.helper;

import android.os.Build;

import cn.jiguang.share.android.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class DownloadTask implements Runnable {
    /**
     * Filled by the static block. Index 6 is the log tag, 0 and 4 start log messages, 5 and 3 are
     * a request header name and value, and 2 and 1 are a system property name and value.
     */
    private static final String[] strings;
    final DownloadCallback callback;
    final String saveDir;
    final String url;

    static {
        String[] encoded = {"", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation applied to the string constants
    private static String decode(String s) {
        // Uses the same per-index XOR as the other helpers' decoders but with its own five values.
        // Index 6, for example, uses the case-1 value because 6 % 5 = 1.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    DownloadTask(String url, String saveDir, DownloadCallback callback) {
        this.url = url;
        this.saveDir = saveDir;
        this.callback = callback;
    }

    @Override
    public void run() {
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fileOut = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(this.url).openConnection();
            // Passing false keeps the default request method and only applies the shared headers
            // and the 30-second timeouts.
            HttpManager.addHttpURLConnectRequestProperty(conn, false);
            conn.setRequestProperty(strings[5], strings[3]);
            // Build.VERSION.SDK is the string form of the API level. Below 8, a JVM system
            // property is set before connecting.
            if (Integer.parseInt(Build.VERSION.SDK) < 8) {
                System.setProperty(strings[2], strings[1]);
            }
            conn.connect();
            int responseCode = conn.getResponseCode();
            Logger.v(strings[6], new StringBuilder().append(strings[0]).append(responseCode).toString());
            if (responseCode == HttpURLConnection.HTTP_OK) {
                File dir;
                byte[] buf;
                // getContentLength returns -1 when the server sends no length. In that case the
                // cached-file check below cannot match, because a file length is never negative.
                long fileLength = conn.getContentLength();
                Logger.v(strings[6], new StringBuilder().append(strings[4]).append(fileLength).toString());
                // substring starts one past the index that lastIndexOf finds, so a -1 result keeps
                // the whole URL as the file name.
                int lastSeparator = this.url.lastIndexOf("");
                File file = new File(this.saveDir, this.url.substring(lastSeparator + 1));
                // An existing file is reused only when its length equals a non-zero
                // Content-Length, for example 5120 bytes on disk and Content-Length 5120. On a
                // mismatch the file is deleted and recreated empty.
                if (file.exists() && file.length() == fileLength && fileLength != 0) {
                    this.callback.onResult(true, file.getAbsolutePath());
                    return;
                } else if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                } else {
                    dir = new File(this.saveDir);
                    if (!dir.exists()) {
                        // The result of mkdirs is not checked. If the directory is still missing,
                        // createNewFile throws an IOException, and the catch turns that into a
                        // false result.
                        dir.mkdirs();
                    }
                    file.createNewFile();
                }
                is = conn.getInputStream();
                bis = new BufferedInputStream(is);
                fileOut = new FileOutputStream(file);
                buf = new byte[1024];
                // Copies until read returns -1. Each write uses only len bytes of the 1 KB buffer,
                // so a short final read adds no leftover bytes.
                while (true) {
                    int len = bis.read(buf);
                    if (len == -1) {
                        break;
                    }
                    fileOut.write(buf, 0, len);
                }
                fileOut.flush();
                this.callback.onResult(true, file.getAbsolutePath());
            } else {
                this.callback.onResult(false, "");
            }
        } catch (Exception e) {
            Logger.d(strings[6], "", e);
            this.callback.onResult(false, "");
        } catch (AssertionError e) {
            Logger.d(strings[6], "", e);
            this.callback.onResult(false, "");
        } finally {
            // Each close is in its own try, so one failing close does not skip the rest or the
            // disconnect.
            if (null != fileOut) {
                try {
                    fileOut.close();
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
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
