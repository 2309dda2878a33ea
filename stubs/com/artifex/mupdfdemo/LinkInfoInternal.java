// Stand-in (see LinkInfo): a link to another page of the same document.
package com.artifex.mupdfdemo;

import android.os.Parcel;

public class LinkInfoInternal extends LinkInfo {

    public final int pageNumber;

    public LinkInfoInternal(float l, float t, float r, float b, int page) {
        super(l, t, r, b);
        pageNumber = page;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(pageNumber);
    }
}
