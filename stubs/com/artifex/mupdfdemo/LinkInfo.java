// Stand-in for com.artifex.mupdfdemo.LinkInfo (MuPDF, a native PDF library): a link area on a page, parcelled
// with the reader's Page. Only what the reader's data classes use; the reader part may replace it with its own.
package com.artifex.mupdfdemo;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class LinkInfo implements Parcelable {

    public final RectF rect;

    public LinkInfo(float l, float t, float r, float b) {
        rect = new RectF(l, t, r, b);
    }

    protected LinkInfo(Parcel in) {
        this(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(rect.left);
        dest.writeFloat(rect.top);
        dest.writeFloat(rect.right);
        dest.writeFloat(rect.bottom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LinkInfo> CREATOR = new Creator<LinkInfo>() {
        @Override
        public LinkInfo createFromParcel(Parcel in) {
            return new LinkInfo(in);
        }

        @Override
        public LinkInfo[] newArray(int size) {
            return new LinkInfo[size];
        }
    };
}
