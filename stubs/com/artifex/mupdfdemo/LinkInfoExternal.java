// Stand-in (see LinkInfo): a link to an outside URL.
package com.artifex.mupdfdemo;

import android.os.Parcel;

public class LinkInfoExternal extends LinkInfo {

    public final String url;

    public LinkInfoExternal(float l, float t, float r, float b, String u) {
        super(l, t, r, b);
        url = u;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
    }
}
