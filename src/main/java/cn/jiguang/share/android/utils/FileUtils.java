/*
 * Builds JShare cache directory paths and creates the directories on the way. Each path prefers
 * external storage when DeviceInfo reports it mounted and writable, and otherwise uses the app's
 * internal files directory. clearCache removes the whole cache tree through a recursive delete
 * helper; a second helper deletes files but keeps folders. copyFile copies a file in 1 KB chunks
 * and never overwrites an existing target. DeviceInfo.init should run before these paths are asked
 * for, because the storage check and package name come from it.
 */
package cn.jiguang.share.android.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    public final static String CACHE_ROOT_FILE = "/JShare/cache";

    /**
     * Returns "<files dir>/JShare" or "<external dir>/JShare" with no trailing slash; the result
     * of mkdirs is not checked.
     */
    public static String getCacheRoot(Context context) {
        String cachePath = context.getFilesDir().getAbsolutePath() + "/JShare";
        if (DeviceInfo.getInstance().getSdcardState()) {
            cachePath = DeviceInfo.getInstance().getSdcardPath() + "/JShare";
        }
        File dir = new File(cachePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return cachePath;
    }

    /**
     * Builds the external path without checking mount state or creating the directory.
     */
    public static String getSdCachePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + CACHE_ROOT_FILE;
    }

    /**
     * Internal path is "<files dir>/JShare/cache/" and external is "<external
     * dir>/JShare/<package>/cache/"; a non-empty folder is appended with a slash, e.g. "images"
     * gives ".../cache/images/", and a null or empty folder returns the base.
     */
    public static String getCachePath(Context context, String folder) {
        String cachePath = context.getFilesDir().getAbsolutePath() + CACHE_ROOT_FILE + "/";

        try {
            if (DeviceInfo.getInstance().getSdcardState()) {
                cachePath = DeviceInfo.getInstance().getSdcardPath() + "/JShare"
                        + "/" + DeviceInfo.getInstance().getPkgname() + "/cache/";
            }

        } catch (Throwable e) {
            Logger.dd("FileUtils", "getCachePath error:" + e.getMessage());
        }
        if (!TextUtils.isEmpty(folder)) {
            cachePath = cachePath + folder + "/";
        }
        File dir = new File(cachePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return cachePath;
    }

    public static String getImageCachePath(Context context) {
        return getCachePath(context, "images");
    }

    /**
     * Deletes the cache directory itself along with its contents; the next getCachePath call
     * creates it again.
     */
    public static void clearCache(Context context) {
        String cachePath = getCachePath(context, null);
        File file = new File(cachePath);

        deleteFileAndFolder(file);

    }

    //清空文件夹下所有文件，不删除文件夹
    public static void deleteFilesInFolder(File file) {
        // Every subdirectory is kept at every depth and only files are removed; the results of
        // delete are ignored.
        if (null != file && file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else {
                String[] filesName = file.list();
                if (null != filesName && filesName.length > 0) {
                    for (String s : filesName) {
                        File f = new File(file, s);
                        if (f.isDirectory()) {
                            deleteFilesInFolder(f);
                        } else {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    //删除文件夹下所有文件和文件夹
    public static void deleteFileAndFolder(File file) {
        // Removes children depth first and then the directory, which only succeeds once all its
        // children are gone.
        if (null != file && file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else {
                String[] filesName = file.list();
                if (null != filesName && filesName.length > 0) {
                    for (String s : filesName) {
                        File f = new File(file, s);
                        if (f.isDirectory()) {
                            deleteFileAndFolder(f);
                        } else {
                            f.delete();
                        }
                    }
                    file.delete();
                } else {
                    file.delete();
                }
            }
        }
    }


    /**
     * Returns without copying when the target file already exists; errors are printed rather than
     * thrown, and both streams are closed in finally.
     */
    public static void copyFile(String srcFilePath, String destFilePath, String destFileName) {
        Logger.d("FileUtils", "copy file from " + srcFilePath + " to " + destFilePath + " with name:" + destFileName);
        InputStream myInput = null;
        FileOutputStream myOutput = null;
        byte[] buffer = null;
        int length;
        try {
            myInput = new FileInputStream(srcFilePath);
            File path = new File(destFilePath);
            if (!path.exists()) {
                // mkdir creates only the last path level; the parent check below uses mkdirs to
                // create any missing levels.
                path.mkdir();
            }

            File outPutFile = new File(destFilePath, destFileName);

            // Returning here still runs the finally block, so the already opened input stream gets
            // closed.
            if (outPutFile.exists()) {
                return;
            }
            if (!outPutFile.getParentFile().exists()) {
                outPutFile.getParentFile().mkdirs();
            }

            myOutput = new FileOutputStream(outPutFile);
            buffer = new byte[1024];

            // read returns -1 at end of file, and only the bytes read in each pass are written.
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (myInput != null) {
                    myInput.close();
                }
                if (myOutput != null)
                    myOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
