/*
 * Callback that hands a loaded Bitmap back together with its ImageParams.
 */
package com.alrefen.imcreader.callbacks;

import android.graphics.Bitmap;

import com.alrefen.imcreader.data.ImageParams;

public interface BitmapCallbackInterface {

    void returnBitmap(Bitmap bmp, ImageParams imageParams);

}
