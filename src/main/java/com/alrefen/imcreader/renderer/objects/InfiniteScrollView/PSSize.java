package com.alrefen.imcreader.renderer.objects.InfiniteScrollView;

/**
 * The size of one item in a PSInfiniteScrollView.
 */
public class PSSize {

    public int width;
    public int height;

    public PSSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
