package cn.jiguang.share.twitter.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;

import java.io.File;
import java.util.ArrayList;

/** The images of a share: files (an array and a single path) and a bitmap; each one is uploaded. */
public class ImageShareContent {
    private String[] imageArray;
    private Bitmap imageData;
    private String imagePath;

    /** The share type is taken as the callers pass it; the content does not depend on it. */
    public ImageShareContent(int shareType) {
    }

    public void setImageArray(String[] imageArray) {
        this.imageArray = imageArray;
    }

    public void setImageData(Bitmap imageData) {
        this.imageData = imageData;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** The bitmap, unless it is recycled. */
    public Bitmap getImageData() {
        return imageData != null && !imageData.isRecycled() ? imageData : null;
    }

    /** The image files: those of the array, then the single path. */
    public ArrayList<String> getImagePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        if (imageArray != null) {
            for (String path : imageArray) {
                if (!TextUtils.isEmpty(path)) {
                    paths.add(path);
                }
            }
        }
        if (!TextUtils.isEmpty(imagePath)) {
            paths.add(imagePath);
        }
        return paths;
    }

    ErrorCodeEnum check() {
        if (getImagePaths().isEmpty() && getImageData() == null) {
            return ErrorCodeEnum.IMAGE_PARA_EMPTY;
        }
        for (String path : getImagePaths()) {
            if (!new File(path).isFile()) {
                return ErrorCodeEnum.FILE_NOT_EXIST;
            }
        }
        return ErrorCodeEnum.OK;
    }
}
