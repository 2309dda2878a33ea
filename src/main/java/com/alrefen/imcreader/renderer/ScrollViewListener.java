/*
 * Callback that receives the new and previous scroll offsets from an
 * ObservableHorizontalScrollView.
 */
package com.alrefen.imcreader.renderer;

import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;

public interface ScrollViewListener {
        void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
