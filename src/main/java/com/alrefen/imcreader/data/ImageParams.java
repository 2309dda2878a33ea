package com.alrefen.imcreader.data;

/**
 * Where an image or a tile of it goes: the tile's start (x, y) and size inside an image of
 * originalWidth x originalHeight. A whole image is a single tile starting at its (x, y).
 */
public class ImageParams {

    private float x;
    private float y;
    private int originalWidth;
    private int originalHeight;
    private float width;
    private float height;

    public ImageParams(float x, float y, int width, int height) {
        this(x, y, width, height, width, height);
    }

    public ImageParams(float cropX, float cropY, int originalWidth, int originalHeight, float cropWidth, float cropHeight) {
        this.x = cropX;
        this.y = cropY;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        this.width = cropWidth;
        this.height = cropHeight;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }
}
