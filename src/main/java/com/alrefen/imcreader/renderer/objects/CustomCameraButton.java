/*
 * Image button for CameraActivity that draws a bitmap from a file at a scaled size and position
 * and, on touch, runs one of three actions on the hosting activity. Any other action string does
 * nothing, and the view's context must be a CameraActivity.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CustomCameraButton extends ImageView {

    private Bitmap image;
    private String action = "";

    public CustomCameraButton(Context context, String path, String componentId,
                              int leftVal, int topVal, int widthVal, int heightVal,
                              String actionString, float scale) {
        super(context);

        // A missing or undecodable file gives null here, and createScaledBitmap below then fails.
        image = BitmapFactory.decodeFile(path);
        action = actionString;

        // Example: widthVal 80 at scale 1.5 gives a 120-pixel-wide bitmap; leftVal and topVal are
        // scaled by the same factor.
        Bitmap bitmap2 = Bitmap.createScaledBitmap(image,
                Math.round(widthVal * scale), Math.round(heightVal * scale), false);

        action = actionString;

        // Set the image.
        setImageBitmap(bitmap2);
        // Set the position.
        this.setX(leftVal * scale);
        this.setY(topVal * scale);

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (action.equals("takePhoto")) {
                    ((CameraActivity) getContext()).takePicture();
                }

                if (action.equals("toggleCamera")) {
                    ((CameraActivity) getContext()).switchCamera();
                }

                if (action.equals("closeCamera")) {
                    ((CameraActivity) getContext()).finish();
                }

                // Returning false leaves the event to the view's own handling.
                return false;
            }
        });
    }
}
