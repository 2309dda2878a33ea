/*
 * Callback for a horizontal scroll view's new and previous scroll offsets.
 */
package com.alrefen.imcreader.renderer.objects;

import android.widget.HorizontalScrollView;

public interface GalleryScrollViewListener {

    void onScrollChanged(HorizontalScrollView source, int currentX, int currentY, int oldX, int oldY);

}
