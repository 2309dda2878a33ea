/*
 * Composes page bitmaps and tiles large images. Pages are joined side by side (HORIZONTAL) or top
 * to bottom (VERTICAL). A single page can be padded into a spread, and an image size can be split
 * into a grid of crop rectangles no larger than a given maximum.
 */
package com.alrefen.imcreader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alrefen.imcreader.data.ImageParams;

import java.util.ArrayList;
import java.util.List;

public class ImageHelper {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Horizontally, returns a new bitmap twice as wide with the page drawn in the right half and
     * the left half left transparent. Vertically, returns the same bitmap unchanged.
     */
    public static Bitmap createPageOneBitmap(Bitmap toDecorate, int stitchOrientation) {
        if (stitchOrientation == HORIZONTAL) {
            Bitmap result = Bitmap.createBitmap(toDecorate.getWidth() * 2, toDecorate.getHeight(), Bitmap.Config.ARGB_4444);

            Canvas c = new Canvas(result);
            c.drawBitmap(toDecorate, toDecorate.getWidth(), 0, null);

            return result;
        } else {
            return toDecorate;
        }
    }

    /**
     * When both halves are given, the width is their sum and the height is the taller of the two.
     * A lone first half is drawn at its own size. A lone second half goes in the right half of a
     * canvas twice its width, so a 600x800 page gives a 1200x800 spread with the page starting at
     * x=600.
     */
    public static Bitmap createSpreadBitmap(Bitmap firstHalf, Bitmap secondHalf) {
        int newWidth;
        int newHeight;
        float secondHalfX;

        // If left and right are present, create a full bitmap
        if (firstHalf != null && secondHalf != null) {
            newWidth = firstHalf.getWidth() + secondHalf.getWidth();
            newHeight = firstHalf.getHeight() > secondHalf.getHeight() ? firstHalf.getHeight() : secondHalf.getHeight();
            secondHalfX = firstHalf.getWidth();
        } else if (firstHalf != null) {
            newWidth = firstHalf.getWidth();
            newHeight = firstHalf.getHeight();
            secondHalfX = 0f;
        } else {
            newWidth = secondHalf.getWidth() * 2;
            newHeight = secondHalf.getHeight();
            secondHalfX = secondHalf.getWidth();
        }

        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(result);
        if (firstHalf != null) c.drawBitmap(firstHalf, 0, 0, null);
        if (secondHalf != null) c.drawBitmap(secondHalf, secondHalfX, 0, null);

        return result;
    }

    public static List<ImageParams> splitImageIntoGrid(int originalWidth, int originalHeight, int maxWidth, int maxHeight) {
        List<ImageParams> gridArray = new ArrayList<>();

        // Round up to get extra columns that may be cropped
        // e.g. 3264 / 2048 will give you a 1.59 that will be rounded up to a 2 so there will be 2 columns
        int columnCount = (int) Math.ceil(originalWidth / (double) maxWidth);
        int rowCount = (int) Math.ceil(originalHeight / (double) maxHeight);

        // Tiles are added row by row, left to right within each row. Each tile carries the full
        // original size along with its crop origin and crop size.
        for (int currentRow = 0; currentRow < rowCount; currentRow++) {
            for (int currentColumn = 0; currentColumn < columnCount; currentColumn++) {
                float cropStartX = currentColumn * maxWidth;
                float cropStartY = currentRow * maxHeight;

                float cropWidth;
                float cropHeight;

                // The last column and row are trimmed to what remains of the image. With a width
                // of 3264 and a maximum of 2048, column 1 starts at 2048, and 2048 + 2048 exceeds
                // 3264, so its width is 1216.
                if ((cropStartX + maxWidth) > originalWidth) {
                    cropWidth = originalWidth - cropStartX;
                } else {
                    cropWidth = maxWidth;
                }

                if ((cropStartY + maxHeight) > originalHeight) {
                    cropHeight = originalHeight - cropStartY;
                } else {
                    cropHeight = maxHeight;
                }

                gridArray.add(new ImageParams(cropStartX, cropStartY, originalWidth, originalHeight, cropWidth, cropHeight));
            }
        }

        return gridArray;
    }

    /**
     * Along the stitch direction the result is the sum of the image sizes, and across it the
     * result takes the first image's size. Each image is drawn at a running offset, so two 500x700
     * images stitched horizontally give 1000x700 with the second drawn at x=500.
     */
    public static Bitmap stitchBitmaps(List<Bitmap> images, int stitchOrientation) {
        int totalWidth = 0;
        int totalHeight = 0;

        for (Bitmap bitmap : images) {
            if (stitchOrientation == HORIZONTAL) {
                totalWidth += bitmap.getWidth();
            } else {
                totalHeight += bitmap.getHeight();
            }
        }

        if (stitchOrientation == HORIZONTAL) {
            totalHeight = images.get(0).getHeight();
        } else {
            totalWidth = images.get(0).getWidth();
        }

        Bitmap result = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_4444);

        Canvas c = new Canvas(result);

        float xOffset = 0f;
        float yOffset = 0f;

        for (Bitmap bitmap : images) {
            c.drawBitmap(bitmap, xOffset, yOffset, null);

            if (stitchOrientation == HORIZONTAL) {
                xOffset += bitmap.getWidth();
            } else {
                yOffset += bitmap.getHeight();
            }
        }

        return result;
    }
}
