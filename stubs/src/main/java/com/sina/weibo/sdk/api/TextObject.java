/*
 * Stand-in for the Weibo SDK's TextObject (the served SDK lacks toExtraMediaString()): the text
 * message put into the share Bundle for the Weibo app, with only the members the code uses.
 */
package com.sina.weibo.sdk.api;

import android.os.Parcel;
import android.os.Parcelable;

public class TextObject implements Parcelable {
    public String text;
    public String actionUrl;

    public TextObject() {
    }

    TextObject(Parcel in) {
        text = in.readString();
        actionUrl = in.readString();
    }

    /** Extra media data sent beside the parcel: a text message has none. */
    public String toExtraMediaString() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(actionUrl);
    }

    public static final Creator<TextObject> CREATOR = new Creator<TextObject>() {
        public TextObject createFromParcel(Parcel in) {
            return new TextObject(in);
        }

        public TextObject[] newArray(int size) {
            return new TextObject[size];
        }
    };
}
