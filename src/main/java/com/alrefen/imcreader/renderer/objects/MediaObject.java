/*
 * Reads media playback settings from the object JSON on top of the standard properties: controls,
 * looping, autoplay, whether the path is a URL, and forced full screen. Each flag is 0 for false
 * and any other integer for true. It also resolves the media path and provides a Runnable that
 * updates an elapsed-time label.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.widget.TextView;

import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

import java.lang.ref.SoftReference;

public class MediaObject extends InteractiveObject {

    public boolean showControls = false;
    public boolean loop = false;
    public boolean autoPlay = false;
    public boolean isUrl = false;
    public String path;
    public boolean isFullScreen = false;

    public MediaObject(Context context) {
        super(context);
    }

    @Override
    public void setUpStandardProperties() {

        super.setUpStandardProperties();

        if (objectJson.get("showControls") != null && !objectJson.get("showControls").isJsonNull()) {
            showControls = (objectJson.get("showControls").getAsInt() == 0) ? false : true;
        } else {
            // "inPlayer" is only a fallback, read when "showControls" is absent or null.
            if (objectJson.get("inPlayer") != null && !objectJson.get("inPlayer").isJsonNull()) {
                showControls = (objectJson.get("inPlayer").getAsInt() == 0) ? false : true;
            }
        }

        if (objectJson.get("loop") != null && !objectJson.get("loop").isJsonNull()) {
            loop = (objectJson.get("loop").getAsInt() == 0) ? false : true;
        }

        if (objectJson.get("autoPlay") != null && !objectJson.get("autoPlay").isJsonNull()) {
            autoPlay = (objectJson.get("autoPlay").getAsInt() == 0) ? false : true;
        }

        if (objectJson.get("isUrl") != null && !objectJson.get("isUrl").isJsonNull()) {
            isUrl = (objectJson.get("isUrl").getAsInt() == 0) ? false : true;
        }

        if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull() && IssuePDF.getInstance() != null) {

            if (isUrl) {

                path = objectJson.get("path").getAsString();

            } else {

                path = "file://" + FileHelper.getDownloadDirectory(
                        IssuePDF.getInstance().getIssueId().toString(), false)
                        + "/" + objectJson.get("path").getAsString();

            }

        }

        if (objectJson.get("forceFullScreen") != null && !objectJson.get("forceFullScreen").isJsonNull()) {
            isFullScreen = (objectJson.get("forceFullScreen").getAsInt() == 0) ? false : true;
        }

    }

    /**
     * Sets the label text, skipping "0:00" and doing nothing once the soft-referenced TextView has
     * been collected; the soft reference lets the label be freed while the task is pending.
     */
    public static class ChangeElapsedTime implements Runnable {

        private String time;
        private SoftReference<TextView> textTimeElapsed;

        public ChangeElapsedTime(String time, SoftReference<TextView> textTimeElapsed) {
            this.time = time;
            this.textTimeElapsed = textTimeElapsed;
        }

        public void run() {
            if (!time.equals("0:00") && textTimeElapsed.get() != null) {
                textTimeElapsed.get().setText(time);
            }
        }

    }

}
