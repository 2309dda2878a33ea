/*
 * Shows a panorama in its own activity, described by a JSON object passed in the "JSON_STRING"
 * extra. onCreate reads the frame count, folder path and width from that JSON. It decodes each
 * numbered JPEG frame from the current issue's download folder and wraps it in a
 * CloneableImageView. It adds the views to a PSInfiniteScrollView sized to the object width and
 * the screen height, and places that in the layout once every frame is loaded. The action bar's
 * home arrow closes the activity.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.objects.InfiniteScrollView.CloneableImageView;
import com.alrefen.imcreader.renderer.objects.InfiniteScrollView.PSInfiniteScrollView;
import com.alrefen.imcreader.renderer.objects.InfiniteScrollView.PSSize;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

public class NewFullScreenPanoramaObject extends Activity {

    private int imageWidth=0;
    int Measuredwidth=0,Measuredheight=0;
    private int initialOffset, imageCount;
    private int width, height;
    private LinearLayout innerLinearLayout;
    private ObservableHorizontalScrollView panoramaScrollView;
    private Intent intent;
    private String path;
    private JsonObject objectJson;
    private RelativeLayout panoramaView;


    protected float objectScale;
    ActionBar actionBar;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);
        // The action bar feature is requested here because Android only accepts window feature
        // requests before setContentView adds content.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        actionBar = getActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The field is null on first creation, so the launching intent is fetched here.
        if(intent==null)
        {
            intent = getIntent();
        }
        if(intent.hasExtra("JSON_STRING"))
            objectJson = (JsonObject)new JsonParser().parse(intent.getStringExtra("JSON_STRING"));
        // Each key is read only when it is present and not JSON null; otherwise the field keeps
        // its default. For example, a missing imageCount leaves 0, the loop below never runs, and
        // the scroll view is added empty.
        if(objectJson.get("imageCount") != null && ! objectJson.get("imageCount").isJsonNull())
            imageCount = objectJson.get("imageCount").getAsInt();
        if(objectJson.get("initialOffset") != null && ! objectJson.get("initialOffset").isJsonNull())
            initialOffset = objectJson.get("initialOffset").getAsInt();
        if(objectJson.get("path") != null && ! objectJson.get("path").isJsonNull())
            path = objectJson.get("path").getAsString();
        if(objectJson.get("objectWidth") != null && ! objectJson.get("objectWidth").isJsonNull())
            width = objectJson.get("objectWidth").getAsInt();
        if(objectJson.get("objectHeight") != null && ! objectJson.get("objectHeight").isJsonNull())
            height = objectJson.get("objectHeight").getAsInt();

        // The item height comes from the screen height, not from objectHeight, so every frame
        // fills the screen vertically.
        int  mScreenHeight = SupportUtilities.getScreenHeight(getBaseContext());

        setContentView(R.layout.loopingscrollview);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        PSInfiniteScrollView infiniteScrollView = new PSInfiniteScrollView(NewFullScreenPanoramaObject.this, new PSSize(width, mScreenHeight));

        infiniteScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        for (int i = 0; i <imageCount; i++) {

            CloneableImageView imageView = new CloneableImageView(this);
            // Frames get consecutive ids starting at 20, so frame 0 is 20 and frame 3 is 23.
            imageView.setId(20 + i);
            // The file is the issue download directory, then path, then "/image_<i>.jpg", with no
            // separator added between the directory and path. For example, path "/pano" and i = 2
            // end in "/pano/image_2.jpg". decodeFile returns null for a missing or unreadable
            // file, which leaves that item blank.
            Bitmap resized = BitmapFactory.decodeFile(FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) +path + "/image_" + String.valueOf(i) + ".jpg");
            imageView.setImageBitmap(resized);

            // FIT_XY stretches each frame to the item size without keeping its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            infiniteScrollView.addItem(imageView);
        }

        relativeLayout.addView(infiniteScrollView);
    }

    /**
     * The home arrow, enabled in onCreate, finishes the activity; every other item goes to the
     * default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
