package cn.jiguang.share.wechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.jiguang.share.android.utils.BitmapUtil;

import java.io.File;

/** File bytes and thumbnails for messages to WeChat; a missing or unreadable file gives null. */
class ImageUtils {

    static byte[] readFileData(String path) {
        return BitmapUtil.fileToByte(path);
    }

    /** null also when the file is larger than maxBytes. */
    static byte[] readFileData(String path, long maxBytes) {
        File file = new File(path);
        if (!file.isFile() || file.length() > maxBytes) {
            return null;
        }
        return readFileData(path);
    }

    static byte[] createThumb(String path) {
        return createThumb(BitmapFactory.decodeFile(path));
    }

    static byte[] createThumb(Bitmap bitmap) {
        return createThumb(bitmap, 32768L);
    }

    /** JPEG bytes of the bitmap, halved in size until they fit in maxBytes. */
    static byte[] createThumb(Bitmap bitmap, long maxBytes) {
        if (bitmap == null) {
            return null;
        }
        byte[] data = BitmapUtil.bitmapToByte(bitmap, (int) maxBytes);
        while (data.length > maxBytes && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            data = BitmapUtil.bitmapToByte(bitmap, (int) maxBytes);
        }
        return data;
    }
}
