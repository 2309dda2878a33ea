// Stand-in for the native MuPDF demo's link classes (com.artifex.mupdfdemo): a link rectangle on a
// page, Parcelable so pages can carry their links in an Issue parcel. Written from its callers.
package com.artifex.mupdfdemo;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class LinkInfo implements Parcelable {

    public final RectF rect;

    public LinkInfo(float l, float t, float r, float b) {
        rect = new RectF(l, t, r, b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getSimpleName());
        dest.writeFloat(rect.left);
        dest.writeFloat(rect.top);
        dest.writeFloat(rect.right);
        dest.writeFloat(rect.bottom);
    }

    public static final Parcelable.Creator<LinkInfo> CREATOR = new Parcelable.Creator<LinkInfo>() {
        @Override
        public LinkInfo createFromParcel(Parcel in) {
            String kind = in.readString();
            float l = in.readFloat(), t = in.readFloat(), r = in.readFloat(), b = in.readFloat();
            if ("LinkInfoInternal".equals(kind)) return new LinkInfoInternal(l, t, r, b, in.readInt());
            if ("LinkInfoExternal".equals(kind)) return new LinkInfoExternal(l, t, r, b, in.readString());
            return new LinkInfo(l, t, r, b);
        }

        @Override
        public LinkInfo[] newArray(int size) {
            return new LinkInfo[size];
        }
    };
}
