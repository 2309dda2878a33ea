/*
 * Loads a page image from a file path in the background and returns it to a callback together with
 * the ImageParams it was built with. Paths ending in png, jpeg or jpg are decoded with
 * BitmapFactory, subsampled toward the width and height in the params. Paths ending in pdf are
 * rendered by the shared IssuePDF instance. The callback is called only with a non-null bitmap.
 */
package com.alrefen.imcreader.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.alrefen.imcreader.callbacks.BitmapCallbackInterface;
import com.alrefen.imcreader.data.ImageParams;
import com.alrefen.imcreader.renderer.IssuePDF;

public class LoadPDFTask extends AsyncTask<String, Void, Bitmap> {
    private BitmapCallbackInterface callback;

    private ImageParams imageParams;

    private int width;
    private int height;

    public LoadPDFTask(BitmapCallbackInterface callback, ImageParams imageParams) {
        this.callback = callback;
        this.imageParams = imageParams;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. For
     * example, a 4000x3000 image with a 1000x750 request has halves of 2000x1500. At a sample size
     * of 1, 2000 > 1000 and 1500 > 750, so the size doubles to 2. At 2, 2000/2 = 1000 is not above
     * 1000, so 2 is returned and the image decodes to 2000x1500.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    //Load image and scale to a requested height and width
    private Bitmap loadScaledPage(String path, int reqWidth, int reqHeight) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight without allocating pixels, and the
        // second decode applies the computed sample size.
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, bmOptions);

        // Determine how much to scale down the image
        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, reqWidth, reqHeight);
        bmOptions.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, bmOptions);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap result = null;

        String currentPath = params[0];

        if (currentPath != null) {
            if (currentPath.endsWith("png") || currentPath.endsWith("jpeg") || currentPath.endsWith("jpg") ) {
                // The requested width and height are passed through to the scaled load.
                result = loadScaledPage(currentPath, Math.round(imageParams.getWidth()), Math.round(imageParams.getHeight()));
            } else if(currentPath.endsWith("pdf") && IssuePDF.getInstance() != null) {
                result =  IssuePDF.getInstance().drawPDFToScale(currentPath, imageParams);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if(bitmap != null) {
            // Hand the bitmap back to the caller
            callback.returnBitmap(bitmap, imageParams);
        }
    }
}
