/*
 * Shows one image file full screen with pinch zoom and panning, using SubsamplingScaleImageView.
 * The file path comes from the "IMAGE_PATH" intent extra. Without that extra the activity sets no
 * content view. The action bar's up button closes the screen.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.Window;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.alrefen.imcreader.R;

public class FullScreenPanZoom extends Activity {
	ActionBar actionBar;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		// The action bar feature must be requested before any content view is set, so this call
		// comes ahead of setContentView below.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		Intent intent = getIntent();
		if(intent.hasExtra("IMAGE_PATH")) {
			SubsamplingScaleImageView subsamplingScaleImageView = new SubsamplingScaleImageView(this);
			String path = intent.getStringExtra("IMAGE_PATH");
			// A caller that sends no "MAX_ZOOM" gets 3.0 as the largest scale passed to
			// setMaxScale.
			float maxZoom = intent.getFloatExtra("MAX_ZOOM", 3.0f);
			Bitmap fullsizeBitmap = BitmapFactory.decodeFile(path);
			fullsizeBitmap = Bitmap.createBitmap(fullsizeBitmap);
			subsamplingScaleImageView.setMaxScale(maxZoom);
			// The view reads the image itself from the file through a URI source.
			subsamplingScaleImageView.setImage(ImageSource.uri(path));
			subsamplingScaleImageView.setBackgroundColor(Color.BLACK);
			this.setContentView(subsamplingScaleImageView);
			// Posts a task on the UI thread that sets double-tap zoom to 2.0 after a 300 ms delay.
			// By then the view has been installed as the content view.
			runOnUiThread(new Runnable() {
				public void run() {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							subsamplingScaleImageView.setDoubleTapZoomScale(2.0f);
						}
					},300);
				}
			});
		}
	}

	/**
	 * Only the home (up) item is handled here. Every other item goes to the default Activity
	 * handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close this screen

			actionBar.hide();
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
