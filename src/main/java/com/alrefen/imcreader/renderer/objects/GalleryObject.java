/*
 * Builds an image gallery from the object's JSON. setUpStandardProperties lets the superclass set
 * up first, reads the fullScreenOnly flag and the images map, then calls setupView. setupView
 * either fills a white horizontal scroll strip with one inflated item (picture plus caption) per
 * image, or, in full-screen mode, adds nothing and leaves the view as a touch target. In that mode
 * onInterceptTouchEvent launches FullScreenGallery on each touch-down, passing the object JSON,
 * scale and issue id. Bitmaps are decoded on the calling thread, one file per image.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

import java.io.Serializable;

public class GalleryObject extends InteractiveObject implements Serializable {

    private boolean isFullScreen;
    private JsonObject imagesJson;
    private int width = 0;
    private int height = 0;
    private int imageAmount;

    public GalleryObject(Context context) {
        super(context);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        //set the full screen value
        if (objectJson.get("fullScreenOnly") != null && !objectJson.get("fullScreenOnly").isJsonNull()) {
            // Any nonzero number turns full-screen mode on; a missing or JSON-null field leaves it
            // false.
            isFullScreen = objectJson.get("fullScreenOnly").getAsInt() != 0;
        }

        // set the images
        // TODO: should be loading images on a separate thread
        if (objectJson.get("images") != null && !objectJson.get("images").isJsonNull()) {
            imagesJson = objectJson.getAsJsonObject("images");
            // Only the entry count is kept; setupView then looks up keys "0" to imageAmount-1, so
            // the map's keys must be consecutive indexes starting at zero.
            imageAmount = imagesJson.entrySet().size();
        }

        // setupView must run after both fields are read, because it branches on isFullScreen and
        // loops over imageAmount.
        setupView();
    }

    private void setupView() {
        if (!isFullScreen) {
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
            horizontalScrollView.setBackgroundColor(Color.WHITE);
            addView(horizontalScrollView);

            //Inflate Dependencies
            LayoutInflater inflater = LayoutInflater.from(context);
            // A new LinearLayout is horizontal by default, so the items sit side by side and
            // scroll together once it is added to the scroll view below.
            LinearLayout vl = new LinearLayout(context);

            for (int i = 0; i < imageAmount; i++) {

                RelativeLayout galleryItem = (RelativeLayout) inflater.inflate(R.layout.gallery_item, null, false);

                vl.addView(galleryItem);
                ImageView galleryImage = galleryItem.findViewById(R.id.galleryImage);

                JsonObject imageJson = imagesJson.get(String.valueOf(i)).getAsJsonObject();
                // A slash is prepended to the JSON path and doubled slashes in that part are
                // collapsed, so "img/a.jpg" and "/img/a.jpg" both give "<dir>/img/a.jpg".
                String filePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) + ("/" + imageJson.get("path").getAsString()).replace("//", "/");

                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                galleryImage.setImageBitmap(bitmap); // load bitmap file

                galleryImage.setAdjustViewBounds(true);

                JsonElement captionElement = imageJson.get("captionText");
                // A missing or null caption becomes an empty string, so the item's text is cleared
                // rather than left at its layout default.
                String captionText = captionElement == null || captionElement.isJsonNull() ? "" : captionElement.getAsString();

                TextView textView = galleryItem.findViewById(R.id.galleryText);
                textView.setText(captionText);
            }

            horizontalScrollView.addView(vl);
        }
    }

    private void startFullScreenActivity() {
        Intent fullScreenActivity = new Intent(getContext(), FullScreenGallery.class);
        fullScreenActivity.putExtra("JSON_STRING", objectJson.toString());
        fullScreenActivity.putExtra("OBJECT_SCALE", objectScale);
        fullScreenActivity.putExtra("ISSUE_ID", IssuePDF.getInstance().getIssueId());

        getContext().startActivity(fullScreenActivity);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Returning false keeps the gesture going to the children; only the down event triggers
        // the launch.
        if (isFullScreen && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            startFullScreenActivity();
        }
        return false;
    }
}
