/*
 * Stand-in for the Weibo SDK's ImageObject (the served SDK lacks setImageObject(Bitmap) and
 * toExtraMediaString()): the image message put into the share Bundle for the Weibo app, by path
 * or by bytes, with only the members the code uses.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

public class ImageObject implements Parcelable {
    public String imagePath;
    public byte[] imageData;

    public ImageObject() {
    }

    ImageObject(Parcel in) {
        imagePath = in.readString();
        imageData = in.createByteArray();
    }

    /** Keeps the bitmap as JPEG bytes. */
    public void setImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }

    /** Extra media data sent beside the parcel: an image message has none. */
    public String toExtraMediaString() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imagePath);
        dest.writeByteArray(imageData);
    }

    public static final Creator<ImageObject> CREATOR = new Creator<ImageObject>() {
        public ImageObject createFromParcel(Parcel in) {
            return new ImageObject(in);
        }

        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    };
}
