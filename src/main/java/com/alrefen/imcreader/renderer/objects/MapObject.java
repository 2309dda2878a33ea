/*
 * After the standard properties are read, adds a full-size map button image unless the JSON marks
 * the object fullScreenOnly. The base tap listener is then replaced with one that does nothing, so
 * this view's click does not dispatch onTap actions.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrefen.imcreader.R;

public class MapObject extends InteractiveObject {

    private boolean isFullScreen;

    public MapObject(Context context) {

        super(context);

    }

    @Override
    public void setUpStandardProperties() {

        super.setUpStandardProperties();

        if (objectJson.get("fullScreenOnly") != null && !objectJson.get("fullScreenOnly").isJsonNull()) {
            // Any non-zero value means full screen only; a missing key keeps false, so the button
            // is shown.
            isFullScreen = (objectJson.get("fullScreenOnly").getAsInt() == 0) ? false : true;
        }

        if (isFullScreen == false) {

            ImageView view = new ImageView(getContext());
            LinearLayout.LayoutParams rLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            view.setLayoutParams(rLayout);
            view.setImageDrawable(getResources().getDrawable(R.drawable.mapbutton_text) );
            // setBackground exists only from API 16, so older devices use the earlier
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.mapbutton_background));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.mapbutton_background));
            }
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.addView(view);

        }

        this.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            }
        });

    }

}
