package cn.jiguang.share.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtil {

    public static byte[] bitmapToByte(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** JPEG bytes of the bitmap, at the highest quality that fits in maxBytes (or the lowest tried). */
    public static byte[] bitmapToByte(Bitmap bitmap, int maxBytes) {
        if (bitmap == null) {
            return null;
        }
        byte[] data;
        int quality = 100;
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            data = out.toByteArray();
            quality -= 10;
        } while (data.length > maxBytes && quality > 0);
        return data;
    }

    public static byte[] fileToByte(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            return AndroidUtils.readInputStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The image file as JPEG bytes of at most maxBytes where that can be reached; null when it is no image. */
    public static byte[] fileTothumbData(String path, int maxBytes) {
        return bitmapToByte(BitmapFactory.decodeFile(path), maxBytes);
    }
}
