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

    DownloadTask(String url, String dir, DownloadCallback cb) {
        this.url = url;
        this.saveDir = dir;
        this.callback = cb;
    }

    @Override
    public void run() {
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream baos = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(this.url).openConnection();
            HttpManager.addHttpURLConnectRequestProperty(conn, false);
            conn.setRequestProperty(strings[5], strings[3]);
            if (Integer.parseInt(Build.VERSION.SDK) < 8) {
                System.setProperty(strings[2], strings[1]);
            }
            conn.connect();
            int responseCode = conn.getResponseCode();
            Logger.v(strings[6], new StringBuilder().append(strings[0]).append(responseCode).toString());
            if (responseCode == 200) {
                File target;
                byte[] buf;
                long fileLength = (long) conn.getContentLength();
                Logger.v(strings[6], new StringBuilder().append(strings[4]).append(fileLength).toString());
                int n = this.url.lastIndexOf("");
                File file = new File(this.saveDir, this.url.substring(n + 1));
                if (file.exists() && file.length() == fileLength && fileLength != 0) {
                    this.callback.onResult(true, file.getAbsolutePath());
                    return;
                } else if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                } else {
                    target = new File(this.saveDir);
                    if (!target.exists()) {
                        target.mkdirs();
                    }
                    file.createNewFile();
                }
                is = conn.getInputStream();
                bis = new BufferedInputStream(is);
                baos = new FileOutputStream(file);
                buf = new byte[1024];
                while (true) {
                    int len = bis.read(buf);
                    if (len == -1) {
                        break;
                    }
                    baos.write(buf, 0, len);
                }
                baos.flush();
                this.callback.onResult(true, file.getAbsolutePath());
            } else {
                this.callback.onResult(false, "");
            }
        } catch (Exception e) {
            Logger.d(strings[6], "", e);
            this.callback.onResult(false, "");
        } catch (AssertionError e2) {
            Logger.d(strings[6], "", e2);
            this.callback.onResult(false, "");
        } finally {
            if (null != baos) {
                try {
                    baos.close();
                } catch (IOException e3) {
                }
            }
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e3) {
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e3) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
