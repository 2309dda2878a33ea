package com.alrefen.imcreader.renderer.objects.InfiniteScrollView;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView that can make a copy of itself showing the same image, so a PSInfiniteScrollView
 * can repeat its items.
 */
public class CloneableImageView extends ImageView {

    public CloneableImageView(Context context) {
        super(context);
    }

    public CloneableImageView cloneView() {
        CloneableImageView copy = new CloneableImageView(getContext());
        copy.setImageDrawable(getDrawable());
        copy.setScaleType(getScaleType());
        return copy;
    }
}
