/*
 * Shows a panorama made of numbered JPEG frames from the issue's download folder, configured by
 * the object's JSON. setUpStandardProperties reads the keys and decodes frames image_0 to
 * image_(n-1) on the calling thread. In the inline mode, it lines the frames up in a horizontal
 * scroll view of the scaled object size, scrolled to initialOffset. Otherwise it adds a
 * transparent tap target that starts FullScreenPanoramaObject with the whole JSON.
 * dispatchTouchEvent keeps parents from taking this view's drags.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class PanoramaObject extends InteractiveObject implements Serializable {
    private String path;
    private int imageCount;
    String [] imagePaths;
    private int initialOffset;
    private boolean fullScreen;
    private int angle;
    private int viewAngleHorizontal;

    public PanoramaObject(Context context) {
        super(context);

    }

    /**
     * removeObjects runs and the drawing cache is dropped before the child views are cleared.
     */
    public void removeAllViews() {

        removeObjects();

        destroyDrawingCache();
        removeAllViewsInLayout();
        super.removeAllViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(getParent() != null)
            getParent().requestDisallowInterceptTouchEvent( true );
        return super.dispatchTouchEvent(event);
    }
    public void setUpStandardProperties() {

        super.setUpStandardProperties();

        if(objectJson.get("imageCount") != null && ! objectJson.get("imageCount").isJsonNull())
            imageCount = objectJson.get("imageCount").getAsInt();
        if(objectJson.get("initialOffset") != null && ! objectJson.get("initialOffset").isJsonNull())
            initialOffset = objectJson.get("initialOffset").getAsInt();
        if(objectJson.get("path") != null && ! objectJson.get("path").isJsonNull())
            path = objectJson.get("path").getAsString();
        if(objectJson.get("fullScreen") != null && ! objectJson.get("fullScreen").isJsonNull())
        {
            fullScreen = objectJson.get("fullScreen").getAsInt()==0?false:true;
        }
        if(objectJson.get("viewAngleHorizontal") != null && ! objectJson.get("viewAngleHorizontal").isJsonNull())
            angle= objectJson.get("viewAngleHorizontal").getAsInt();

        final ArrayList images = new ArrayList();

        // The runnable is run directly rather than on another thread, so all frames are decoded
        // before the views below are built.
        Runnable runnable=new Runnable() {
            @Override
            public void run() {  //reading images

                for (int i = 0; i < imageCount; i++) {

                    // decode Bitmap and copy it before adding to arraylist
                    Bitmap frame = BitmapFactory.decodeFile(FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) +path + "/image_" + String.valueOf(i) + ".jpg");
                    // createBitmap throws on a null bitmap, so any frame that is missing or cannot
                    // be decoded is skipped.
                    if (frame == null)
                        continue;
                    frame = Bitmap.createBitmap(frame);

                    images.add(frame);
                }
            }
        };runnable.run();


        if (!fullScreen) {
            RecyclerView rv = new RecyclerView(getContext());
            // Both the width and the height are multiplied by objectScale.
            int width = Math.round(objectJson.get("objectWidth").getAsFloat() * objectScale);
            int height = Math.round(objectJson.get("objectHeight").getAsFloat() * objectScale);

            final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
            LinearLayout linearLayout = new LinearLayout(getContext()); // contained in scrollView

            linearLayout.setBackgroundColor(Color.RED);


                    // The strip gets the scaled object size. For example, objectWidth 400 with
                    // objectScale 1.5 gives 600 px.
                    linearLayout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                    scrollView.addView(linearLayout);

                    // Only frames that decoded are in the list, so a skipped frame leaves no gap
                    // and the rest keep their order.
                    for (int i = 0; i < images.size(); i++) {
                        ImageView imageView = new ImageView(getContext());
                        Bitmap imageFile = (Bitmap) images.get(i);
                        imageView.setImageBitmap(imageFile);
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setAdjustViewBounds(true);


                        linearLayout.addView(imageView);
                    }

                    // Posting delays the scroll until after layout, when the scroll range exists.
                    // HorizontalScrollView clamps the x offset to that range.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(initialOffset,0);
                        }
                    });

                    addView(scrollView);
        }
       else
        {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            // The full-size RelativeLayout has no content and only serves as a click target.
            relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startFullScreenActivity();

                }
            });

            addView(relativeLayout);


        }



    }

    private void startFullScreenActivity() {
        Intent intent=new Intent(getContext(),FullScreenPanoramaObject.class);
        // The whole JSON is passed as a string, so the full-screen activity re-reads the same
        // keys.
        intent.putExtra("JSON_STRING",objectJson.toString());
        getContext().startActivity(intent);
    }

}
