/*
 * Shows a zoomable image from the issue's download folder, configured by the object's JSON. In the
 * inline mode, setUpStandardProperties adds a ZoomableImageView and zooms it to 1.4 after a delay.
 * With fullScreenOnly set, nothing is drawn; a tap instead opens FullScreenPanZoom with the image
 * path and maximum zoom.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.ZoomableImageView;
import com.alrefen.imcreader.util.FileHelper;

public class PanZoomObject extends InteractiveObject {

    private ZoomableImageView zoomableImageView;
    private String imagePath;

    /**
     * This is used when the JSON gives no maximumZoom.
     */
    private float maximumZoom=3;
    private boolean isFullScreen;


    public PanZoomObject(Context context) {
        super(context);
        isFullScreen=false;
    }


    @Override
    public void setUpStandardProperties() {

        super.setUpStandardProperties();
        // Any nonzero fullScreenOnly value turns on the tap-to-open mode.
        if(objectJson.get("fullScreenOnly") != null && ! objectJson.get("fullScreenOnly").isJsonNull())
            isFullScreen= objectJson.get("fullScreenOnly").getAsInt()==0?false:true;
        if (!objectJson.get("path").isJsonNull())
        {
            // A slash is put before path, and doubled slashes are collapsed, so both "img/a.jpg"
            // and "/img/a.jpg" become "/img/a.jpg" after the download directory.
            imagePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) + ("/" + objectJson.get("path").getAsString()).replace("//", "/");
            if(objectJson.get("maximumZoom") != null && ! objectJson.get("maximumZoom").isJsonNull())
                maximumZoom = objectJson.get("maximumZoom").getAsFloat();
            if (isFullScreen)
            {

                setOnClickListener(new PanZoomObject.customOnClick());
            }
            else {

                zoomableImageView = new ZoomableImageView(getContext());

                Uri uri= Uri.parse(imagePath);
                zoomableImageView.setImageURI(uri);

                addView(zoomableImageView);


                // Returning true claims every touch that reaches this container's own listener.
                setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        return true;
                    }
                });

                ((Activity) getContext()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The Handler is created inside the UI-thread runnable, so the zoom runs
                        // on the main thread 1200 ms after setup.
                        new Handler().postDelayed(new Runnable(){
                            @Override
                            public void run() {

                                zoomableImageView.animateSetZoom((float)1.4);

                            }
                        }, 1200);
                    }
                });


            }
        }

    }

    public class customOnClick extends InteractiveObject.customOnClick
    {

        @Override
        public void onClick(View v)
        {
            // Only the path and the zoom limit travel to the full-screen activity; it gets no
            // other JSON keys.
            Intent intent=new Intent(getContext(),FullScreenPanZoom.class);
            intent.putExtra("IMAGE_PATH",imagePath);
            intent.putExtra("MAX_ZOOM",maximumZoom);
            getContext().startActivity(intent);
        }
    }
}
