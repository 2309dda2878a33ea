/*
 * Full-screen activity that pages horizontally through gallery images listed in a JSON object
 * passed in its starting intent. onCreate sets up the action bar, reads the JSON, scale and issue
 * id extras, restores the saved position and calls setupView. After layout, setupView inflates one
 * screen-sized item per image, scales each bitmap to fit, scrolls to the current image and shows
 * the scroll view. Scroll callbacks then run loadGalleryImages, which loads bitmaps for items on
 * screen and clears those off screen, and update currentImage, which is saved across recreation.
 * Tapping an image toggles its caption.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.ScrollViewListener;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.lang.ref.WeakReference;

/**
 * Full screen gallery.
 */
public class FullScreenGallery extends Activity implements ScrollViewListener, View.OnClickListener {

    /**
     * Index of the image filling the screen, derived from the scroll offset and restored from
     * saved state.
     */
    private int currentImage = 0;
    /**
     * Set from the ISSUE_ID extra and used by loadGalleryImages; setupView takes the issue id from
     * IssuePDF instead.
     */
    private Long issueId = (long) 0;

    private boolean smoothScrolling = false;

    private ObservableHorizontalScrollView galleryScrollView;
    private LinearLayout innerLinearLayout;
    /**
     * Lets setupView register this activity as each image's click listener through a weak
     * reference.
     */
    private WeakReference<FullScreenGallery> fullScreenGallery;
    private Float objectScale;
    private JsonObject objectJson;
    private JsonObject imagesJson;
    /**
     * Count of entries under "images"; items are looked up by the keys "0" to imageAmount - 1.
     */
    private int imageAmount;

    // Scroll view items.
    private ImageView leftArrow;
    private ImageView rightArrow;

    // This is the height of the action bar.
    private int actionBarHeight = 0;

    /**
     * Taken from getIntent() in onCreate unless already set.
     */
    private Intent intent;

    /**
     * For each item, decodes and scales its bitmap when any part is on screen and it has no
     * drawable yet, and drops the drawable once it is off screen, so after each pass only visible
     * items hold an image.
     */
    private void loadGalleryImages() {

        // Returns early until setupView has found the item container.
        if (innerLinearLayout == null) {
            return;
        }

        int screenWidth = SupportUtilities.getScreenWidth(this);
        // actionBarHeight stays 0, so the full screen height is available.
        int screenHeight = SupportUtilities.getScreenHeight(this) - actionBarHeight;

        // Load the images that are visible and release the ones that are not.
        for (int i = 0; i < innerLinearLayout.getChildCount(); i++) {

            RelativeLayout view = (RelativeLayout) innerLinearLayout.getChildAt(i);

            ImageView image = (ImageView) view.findViewById(R.id.galleryImage);

            if(image == null || galleryScrollView == null)
                continue;

            Rect scrollBounds = new Rect();
            // getLocalVisibleRect overwrites scrollBounds, so the hit rect only seeds it; the
            // boolean result says whether any part of the item is on screen.
            galleryScrollView.getHitRect(scrollBounds);

            if (view.getLocalVisibleRect(scrollBounds)) {

                // Child i pairs with key String.valueOf(i); an item that already has a drawable is
                // skipped so it is not decoded again.
                if(imagesJson.get((String.valueOf(i))).getAsJsonObject() == null
                        || image.getDrawable() != null) {
                    continue;
                }

                JsonObject jsonValue = imagesJson.get(String.valueOf(i)).getAsJsonObject();

                String path = FileHelper.getDownloadDirectory(issueId.toString(), false) +
                        ("/" + jsonValue.get("path").getAsString()).replace("//", "/");

                Bitmap bitmap = BitmapFactory.decodeFile(path);

                // Example on a 1080×1920 screen: a 2000×1000 bitmap gets 0.54 and a 540-pixel
                // height, which fits; a 1000×3000 bitmap gets 1.08, 3240 > 1920, so the scale
                // becomes 1920 / 3000 = 0.64.
                float widthScale = (float) screenWidth / bitmap.getWidth();

                // If the (height * widthscale) is greater
                // than the amount we have available,
                // change the scaling and make it fit whilst also keeping the aspect ratio.
                if (bitmap.getHeight() * widthScale > screenHeight) {
                    widthScale = ((float)screenHeight/ bitmap.getHeight());
                }

                image.setImageBitmap(Bitmap.createScaledBitmap(bitmap,
                            Math.round(bitmap.getWidth() * widthScale),
                            Math.round(bitmap.getHeight() * widthScale), false));

            } else {
                if(image.getDrawable() != null) {
                    // Clearing the drawable lets go of the view's bitmap while the item is off
                    // screen.
                    image.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Finds the views, then posts the gallery build so it runs after the scroll view's layout
     * pass; it relies on objectJson having been set by onCreate.
     */
    private void setupView() {
        galleryScrollView = (ObservableHorizontalScrollView) findViewById(R.id.galleryScrollView);

        fullScreenGallery = new WeakReference<>(this);
        galleryScrollView.setScrollViewListener(this);
        innerLinearLayout = (LinearLayout) findViewById(R.id.galleryItemWrapper);

        galleryScrollView.post(new Runnable() {
            public void run() {
                // Kept hidden while items are added and the position is set; the inner post shows
                // it again.
                galleryScrollView.setVisibility(View.INVISIBLE);

                actionBarHeight = 0;

                if (objectJson.get("images") != null && !objectJson.get("images").isJsonNull()) {

                    imagesJson = objectJson.getAsJsonObject("images");

                    RelativeLayout.LayoutParams params;

                    int screenWidth = SupportUtilities.getScreenWidth(getBaseContext());
                    int screenHeight = SupportUtilities.getScreenHeight(getBaseContext()) - actionBarHeight;

                    imageAmount = imagesJson.entrySet().size();
                    // Size the images so that they fill page.
                    for (int i = 0; i < imageAmount; i++) {

                        // Inflated without a parent, so the layout params are set explicitly
                        // below.
                        RelativeLayout relativeLayout =
                                (RelativeLayout) LayoutInflater.
                                        from(getBaseContext()).
                                        inflate(R.layout.fullscreen_gallery_item, null);

                        ImageView image = (ImageView) relativeLayout.findViewById(R.id.galleryImage);
                        image.setOnClickListener(fullScreenGallery.get());

                        // Each item is one screen wide, which lets the scroll offset divided by
                        // the width give the image index.
                        if (screenWidth > 0 && screenHeight > 0) {

                            params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
                            relativeLayout.setLayoutParams(params);
                            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }

                        JsonObject jsonValue = imagesJson.get(String.valueOf(i)).getAsJsonObject();

                        String path = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) +
                                ("/" + jsonValue.get("path").getAsString()).replace("//", "/");

                        // This decodes every image once up front, using the same fit-to-screen
                        // scaling as loadGalleryImages.
                        Bitmap bitmap = BitmapFactory.decodeFile(path);

                        float widthScale = (float) screenWidth / bitmap.getWidth();

                        // If the (height * widthscale) is greater
                        // than the amount we have available, change the scaling and make it fit
                        if (bitmap.getHeight() * widthScale > screenHeight) {
                            widthScale = ((float)screenHeight/ bitmap.getHeight());
                        }

                        image.setImageBitmap(Bitmap.createScaledBitmap(bitmap,
                                Math.round(bitmap.getWidth() * widthScale),
                                Math.round(bitmap.getHeight() * widthScale), false));


                        TextView textView = (TextView) relativeLayout.findViewById(R.id.galleryText);

                        // A missing or null captionText gives an empty caption.
                        textView.setText(jsonValue.get("captionText") == null || jsonValue.get("captionText").isJsonNull() ? "" : jsonValue.get("captionText").getAsString());
                        // Long captions scroll within their text view.
                        textView.setMovementMethod(new ScrollingMovementMethod());

                        innerLinearLayout.addView(relativeLayout);
                    }
                }

                // Posted again so the scroll runs after the new items are laid out;
                // HorizontalScrollView clamps scrollTo to the current content width.
                galleryScrollView.post(new Runnable() {
                    public void run() {

                        // Example: currentImage 3 on a 1080-pixel screen scrolls to x = 3240.
                        galleryScrollView.scrollTo(
                                Math.round(currentImage * SupportUtilities.getScreenWidth(getBaseContext())),
                                0);

                        galleryScrollView.setVisibility(View.VISIBLE);
                    }
                });

                // The GalleryTouchListener is attached only when pagedScrolling is missing, null
                // or zero.
                if (!smoothScrolling) {
                    galleryScrollView.setOnTouchListener(
                            new GalleryUtilities.GalleryTouchListener(galleryScrollView, imageAmount));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {

        // The tapped image's parent is its item layout, which also holds the caption.
        View caption = (View) view.getParent();

        // Caption text of the tapped image.
        TextView textView = ((TextView) caption.findViewById(R.id.galleryText));

        if (textView != null) {
            // Toggles only between VISIBLE and INVISIBLE; a caption that is GONE is left
            // unchanged.
            if(textView.getVisibility() == View.INVISIBLE) {
                textView.setVisibility(View.VISIBLE);
                textView.bringToFront();
            } else if (textView.getVisibility() == View.VISIBLE) {
                textView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);

        // Window flags and features must be requested before setContentView, which comes at the
        // end of onCreate.
        getWindow().addFlags(  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature( Window.FEATURE_ACTION_BAR);

        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);

        ActionBar actionBar = getActionBar();
        String actionBarImage = SupportUtilities.getActionBarLogo();

        Bitmap actionBarBitmap = null;
        // Uses the logo file from SupportUtilities when it exists, otherwise the bundled app logo.
        if (actionBarImage != null && !actionBarImage.isEmpty() &&
                FileHelper.fileExists(actionBarImage)) {
            actionBarBitmap = BitmapFactory.decodeFile(actionBarImage);
        } else {
            actionBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
        }

        if (actionBar != null) {
            actionBar.show();
            actionBar.setLogo(new BitmapDrawable(getResources(), actionBarBitmap));
            actionBar.setDisplayUseLogoEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.interface_grey)));
        }


        // If it hasn't been instantiated, it should.
        if(intent == null) {
            intent = getIntent();
        }

        if (intent.hasExtra("JSON_STRING")) {
            // This extra is required, because the pagedScrolling read below dereferences
            // objectJson.
            this.objectJson = (JsonObject) new JsonParser().parse(intent.getStringExtra("JSON_STRING"));
        }
        if (intent.hasExtra("OBJECT_SCALE")) {
            this.objectScale = intent.getFloatExtra("OBJECT_SCALE", 1f);
        }
        if (intent.hasExtra("ISSUE_ID")) {
            this.issueId = intent.getLongExtra("ISSUE_ID", 0);
        }

        // True only when pagedScrolling is present, non-null and non-zero.
        this.smoothScrolling = objectJson.get("pagedScrolling") != null
                && !objectJson.get("pagedScrolling").isJsonNull()
                && objectJson.get("pagedScrolling").getAsInt() != 0;

        if (savedInstanceState != null) {
            // Restores the position after recreation; setupView then scrolls to it.
            currentImage = savedInstanceState.getInt("CURRENT_POSITION");
        }

        this.setContentView(R.layout.gallery_view);
        setupView();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up button closes the gallery.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the current image index for onCreate to restore.
        savedInstanceState.putInt("CURRENT_POSITION", currentImage);
    }

    @Override
    public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y,
                                int oldx, int oldy) {

        if(scrollView == galleryScrollView) {
            // Only horizontal movement of this gallery triggers loading and an index update.
            if(x != oldx) {
                loadGalleryImages();
                // Example: scrollX 2700 over a width of 1080 is 2.5, which rounds to image 3.
                currentImage = Math.round((float) scrollView.getScrollX() / scrollView.getMeasuredWidth());
            }
        }
    }
}
