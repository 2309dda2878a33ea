/*
 * Shows a picture from the issue's download directory, scaled by objectScale.
 * setUpStandardProperties validates the JSON, computes the scaled size, adjusts this view's layout
 * via setLayout, and starts a LoadPDFTask per bitmap on the thread pool; each task hands its
 * result to returnBitmap. A scaled size within 1024 on both sides uses one ImageView; a larger one
 * is cut by ImageHelper.splitImageIntoGrid into tiles placed in a RelativeLayout. multipleImages
 * records the mode so removeAllViews clears the matching views. The view starts non-clickable and
 * disabled.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.callbacks.BitmapCallbackInterface;
import com.alrefen.imcreader.data.ImageParams;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.tasks.LoadPDFTask;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.ImageHelper;

public class ImageObject extends InteractiveObject implements BitmapCallbackInterface {

    private static final String TAG = "IMCR.ImageOb";
    /**
     * Largest side in pixels for one bitmap; it picks single or tiled mode and is the tile size
     * limit.
     */
    public static final int OPEN_GL_RESTRICTION = 1024;
    private RelativeLayout imageViewContainer = null;
    private ImageView singleImageView = null;
    private boolean multipleImages = false;
    /**
     * Scaled pixel size from setUpStandardProperties; they stay 0 until then and are not changed
     * by setLayout.
     */
    private int width = 0;
    private int height = 0;

    public ImageObject(Context context) {
        super(context);

        setClickable(false);
        setEnabled(false);

        setEnabled(false);
    }

    @Override
    public void removeAllViews() {

        if (multipleImages) {
            if (imageViewContainer != null) {
                int childCount = imageViewContainer.getChildCount();
                ImageView tempChild = null;

                for (int index = 0; index < childCount; index++) {
                    // Every child is cast to ImageView; returnBitmap adds only ImageViews to this
                    // container.
                    tempChild = (ImageView) imageViewContainer.getChildAt(index);
                    tempChild.destroyDrawingCache();
                    // Bitmap references are dropped from each tile before the container is
                    // discarded.
                    tempChild.setImageBitmap(null);
                    tempChild.invalidate();
                }

                imageViewContainer.destroyDrawingCache();
                imageViewContainer.removeAllViewsInLayout();
                imageViewContainer.removeAllViews();
                imageViewContainer = null;
            }

            multipleImages = false;
        } else {
            if (singleImageView != null) {
                singleImageView.destroyDrawingCache();
                singleImageView.setImageBitmap(null);
                singleImageView.invalidate();
                singleImageView = null;
            }
        }

        super.removeAllViews();
    }

    @Override
    public void returnBitmap(Bitmap bitmap, ImageParams paramsObj) {
        // A failed decode or missing params leaves that slot empty.
        if (paramsObj == null || bitmap == null) {
            return;
        }

        // Same size test as setUpStandardProperties, so each result reaches the view created
        // there; a result arriving after removeAllViews finds the view null and is ignored.
        if (width <= OPEN_GL_RESTRICTION && height <= OPEN_GL_RESTRICTION) {
            if (singleImageView != null) {
                singleImageView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(width), Math.round(height)));
                singleImageView.setImageBitmap(bitmap);
                this.bringToFront();
            }
        } else {
            if (imageViewContainer != null) {
                ImageView imagePart = new ImageView(getContext());
                Log.d(TAG, "ObjectScale = " + objectScale);
                imagePart.setLayoutParams(new LinearLayout.LayoutParams(Math.round(paramsObj.getWidth()), Math.round(paramsObj.getHeight())));
                imagePart.setMinimumWidth(Math.round(paramsObj.getWidth()));
                imagePart.setMinimumHeight(Math.round(paramsObj.getHeight()));
                // Each tile sits at its own offset in the container, taken from the ImageParams
                // given to its task.
                imagePart.setX(paramsObj.getX());
                imagePart.setY(paramsObj.getY());
                imagePart.setScaleType(ImageView.ScaleType.FIT_XY);
                imagePart.setImageBitmap(bitmap);

                imageViewContainer.addView(imagePart);
            }
        }
    }

    /**
     * Sets this view's size. A side larger than half of the patch maximum is stretched or shrunk
     * to exactly that maximum: with maxWidth 800, a raw width of 500 becomes 800, while 300 stays
     * 300. Sides are adjusted independently, so the aspect ratio can change; with no patch, no
     * layout is set.
     */
    @Override
    public void setLayout() {

        if (objectJson.get("objectWidth") != null && objectJson.get("objectHeight") != null && !objectJson.get("objectWidth").isJsonNull() && !objectJson.get("objectHeight").isJsonNull()) {
            float rawWidth = Float.valueOf(objectJson.get("objectWidth").getAsString());
            float rawHeight = Float.valueOf(objectJson.get("objectHeight").getAsString());
            float scaleAmount = 0f;
            // SCALE IMAGE OBJECTS THAT ARE BIGGER THAN HALF THE PAGE
            if (patch != null) {
                if (patch.maxWidth > 0 && rawWidth > patch.maxWidth / 2) {
                    scaleAmount = (float) patch.maxWidth / rawWidth;
                    rawWidth = rawWidth * scaleAmount;
                }

                if (patch.maxHeight > 0 && rawHeight > patch.maxHeight / 2) {
                    scaleAmount = (float) patch.maxHeight / rawHeight;
                    rawHeight = rawHeight * scaleAmount;
                }

                ViewGroup.LayoutParams objectViewParams = new ViewGroup.LayoutParams(Math.round(rawWidth * objectScale), Math.round(rawHeight * objectScale));
                setLayoutParams(objectViewParams);
            }
        }
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        // CHECK THAT THERE IS NO NULL VALUE FOR THE IMAGE BACKGROUND PATH
        if (objectJson.get("backgroundPath") == null || objectJson.get("backgroundPath").isJsonNull()) {
            return;
        }

        // VERIFY THAT WIDTH AND HEIGHT ARE GREATER THAN ZERO
        if (objectJson.get("objectWidth") == null || objectJson.get("objectWidth").isJsonNull() || objectJson.get("objectWidth").getAsInt() <= 0) {
            return;
        }

        if (objectJson.get("objectHeight") == null || objectJson.get("objectHeight").isJsonNull() || objectJson.get("objectHeight").getAsInt() <= 0) {
            return;
        }

        // SAFE TO SAVE WIDTH AND HEIGHT
        width = Math.round(objectJson.get("objectWidth").getAsFloat() * objectScale);
        height = Math.round(objectJson.get("objectHeight").getAsFloat() * objectScale);

        // SCALE IMAGE OBJECTS THAT ARE GREATER THAN HALF THE PAGE
        setLayout();

        // Without an IssuePDF instance there is no directory to load from, so nothing is shown.
        if (IssuePDF.getInstance() != null) {
            // BUILD PATH TO IMAGE
            String imagePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId()
                            .toString(), false)
                    + ("/" + objectJson.get("backgroundPath")
                    .getAsString()).replace("//", "/");

            // VERIFY IMAGE FILE EXISTS
            if (FileHelper.fileExists(imagePath)) {
                ImageParams paramsObj = null;

                // Rounding can still yield 0, e.g. width 1 at scale 0.4, and then nothing is
                // loaded.
                if (width > 0 && height > 0) {
                    // Example: 900 x 700 loads as one view; 2000 x 700 is tiled.
                    if (width <= OPEN_GL_RESTRICTION && height <= OPEN_GL_RESTRICTION) {
                        singleImageView = new ImageView(getContext());

                        if (singleImageView != null) {
                            paramsObj = new ImageParams(0f, 0f, width, height);
                            (new LoadPDFTask(ImageObject.this, paramsObj)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
                            // The empty view is added at once; its bitmap arrives later through
                            // returnBitmap.
                            addView(singleImageView);
                        }
                    } else {
                        // SPLIT LARGE IMAGES INTO TILES WITHIN THE TEXTURE SIZE LIMIT
                        multipleImages = true;
                        imageViewContainer = new RelativeLayout(getContext());

                        if (imageViewContainer != null) {
                            // The container spans the full scaled size, and tiles are laid out
                            // inside it by offset.
                            imageViewContainer.setLayoutParams(new LinearLayout.LayoutParams(width, height));

                            // Each tile task reads the same file, with its own position and size.
                            for (ImageParams currentParamObj : ImageHelper.splitImageIntoGrid(width, height, OPEN_GL_RESTRICTION, OPEN_GL_RESTRICTION)) {
                                (new LoadPDFTask(ImageObject.this, currentParamObj)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
                            }

                            addView(imageViewContainer);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void showObject() {
        setVisibility(View.VISIBLE);
        // Runs global layout listeners right away instead of waiting for the next layout pass.
        getViewTreeObserver().dispatchOnGlobalLayout();
    }
}
