/*
 * Saves and loads one JSONObject per file in app-private internal storage as UTF-8 text. saveJson
 * replaces the whole file and is serialised on a shared static lock; readJson takes no lock.
 * clearFile empties a file by saving null and deletes it only if that write fails. Failures are
 * logged and come back as false or null instead of exceptions.
 */
package cn.jiguang.share.android.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFileUtils {
    /**
     * One monitor shared by every saveJson call, whatever the file name, so two saves never write
     * at the same time.
     */
    private static Object lock = new Object();
    private static final String TAG = JsonFileUtils.class.getSimpleName();

    /**
     * A null json writes an empty file, truncating any earlier content; returns true only once the
     * bytes have been written.
     */
    public static boolean saveJson(Context context, String file_name, JSONObject json) {


        if (TextUtils.isEmpty(file_name)) {
            Logger.d(TAG, "file_name is null , give up save ");
            return false;
        }

        if (context == null) {
            Logger.d(TAG, "context is null , give up save ");
            return false;
        }

        synchronized (lock) {
            FileOutputStream outputStream = null;
            String save = "";
            if (null != json) {
                save = json.toString();

                try {
                    // toString(1) builds an indented copy only for the verbose log, and a failure
                    // there does not stop the save.
                    Logger.v(TAG, "save log in writeHistoryLog:\n" + json.toString(1));
                } catch (Exception e) {
                    Logger.w(TAG, "save log in writeHistoryLog", e);
                }
            }

            try {
                // MODE_PRIVATE opens the file for this app alone and replaces what was there
                // before.
                outputStream = context.openFileOutput(file_name, Context.MODE_PRIVATE);
                outputStream.write(save.getBytes("utf-8"));
                return true;

            } catch (FileNotFoundException e) {
                Logger.d(TAG, "can't open " + file_name + " outputStream, give up save :" + e.getMessage());
                return false;
            } catch (UnsupportedEncodingException e) {
                Logger.d(TAG, "can't encoding " + file_name + " , give up save :" + e.getMessage());
                return false;

            } catch (IOException e) {
                Logger.d(TAG, "can't write " + file_name + " , give up save :" + e.getMessage());
                return false;
            } catch (NullPointerException e) {
                Logger.d(TAG, "Filepath error of [" + file_name + "] , give up save :" + e.getMessage());
                return false;
            } finally {
                closeQuietly(outputStream);
            }

        }

    }

    /**
     * Returns null for an empty name, a null context, a missing or unreadable file, empty content
     * or text that is not a JSON object.
     */
    public static JSONObject readJson(Context context, String file_name) {

        if (null == file_name || file_name.length() <= 0) {
            Logger.d(TAG, "file_name is null , give up read ");
            return null;
        }

        if (context == null) {
            Logger.d(TAG, "context is null , give up read " + file_name);
            return null;
        }
        FileInputStream inputStream = null;
        String loaded = null;
        byte[] buf;

        try {
            inputStream = context.openFileInput(file_name);
            // The buffer is sized from available() plus one and filled by a single read call.
            buf = new byte[inputStream.available() + 1];
            inputStream.read(buf);
        } catch (FileNotFoundException e) {
            Logger.d(TAG, "can't open " + file_name + " inputStream, give up read  :" + e.getMessage());
            return null;
        } catch (IOException e) {
            Logger.d(TAG, "can't read " + file_name + ", give up read :" + e.getMessage());
            return null;
        } finally {
            closeQuietly(inputStream);
        }

        try {
            loaded = new String(buf, "utf-8");
            if (TextUtils.isEmpty(loaded)) {
                Logger.d(TAG, file_name + " is null, return null");
                return null;
            }
            return new JSONObject(loaded);
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, "can't encoding " + file_name + ", give up read :" + e.getMessage());
            return null;

        } catch (JSONException e) {
            Logger.d(TAG, "can't build " + file_name + " into JsonObject, give up read :" + e.getMessage());
            return null;
        }


    }

    /**
     * Leaves an empty file in place rather than removing it; deleteFile is tried only when the
     * empty write fails.
     */
    public static void clearFile(final Context context, final String fileName) {
        if (context == null) {
            Logger.d(TAG, "context is null, clearFileContent fail");
            return;
        }

        if (TextUtils.isEmpty(fileName)) {
            Logger.d(TAG, "fileName is null, clearFileContent fail");
            return;
        }

        if (!JsonFileUtils.saveJson(context, fileName, null)) {
            try {
                if (context.deleteFile(fileName)) {
                    Logger.e(TAG, "delete file success filename:" + fileName);
                }
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "clearFileContent e:" + e.getMessage());
            } catch (Exception e) {
                Logger.e(TAG, "clearFileContent e:" + e.getMessage());
            }
        }
    }

    /**
     * A null argument is ignored and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // ignore
        }
    }


}
