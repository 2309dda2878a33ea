package com.alrefen.imcreader.renderer.objects.InfiniteScrollView;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal strip of items of one size that scrolls round without end: the items are laid out
 * twice, and a scroll past either copy jumps back by one copy's width.
 */
public class PSInfiniteScrollView extends HorizontalScrollView {

    private final PSSize itemSize;
    private final LinearLayout items;
    private final LinearLayout copies;

    public PSInfiniteScrollView(Context context, PSSize itemSize) {
        super(context);
        this.itemSize = itemSize;
        setHorizontalScrollBarEnabled(false);
        LinearLayout strip = new LinearLayout(context);
        items = new LinearLayout(context);
        copies = new LinearLayout(context);
        strip.addView(items);
        strip.addView(copies);
        addView(strip);
    }

    public void addItem(CloneableImageView item) {
        items.addView(item, new LinearLayout.LayoutParams(itemSize.width, itemSize.height));
        copies.addView(item.cloneView(), new LinearLayout.LayoutParams(itemSize.width, itemSize.height));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int loopWidth = itemSize.width * items.getChildCount();
        if (loopWidth <= 0) return;
        if (l >= loopWidth) {
            scrollTo(l - loopWidth, t);
        } else if (l <= 0 && oldl > 0) {
            scrollTo(l + loopWidth, t);
        }
    }
}
