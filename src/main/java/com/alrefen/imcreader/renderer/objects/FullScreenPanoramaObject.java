/*
 * Shows a panorama as a horizontally scrolling row of frames, described by JSON in the
 * "JSON_STRING" extra. onCreate first styles the action bar with a logo file or the bundled app
 * logo. It then reads the view angle, start offset, folder path and frame count, and decodes the
 * frames from the current issue's download directory. An angle of 360 or more puts the frames in a
 * RecyclerView with FullScreenCycleAdapter. Smaller angles lay them out as ImageViews in a
 * HorizontalScrollView. Both layouts then scroll to initialOffset pixels.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.ArrayList;

public class FullScreenPanoramaObject extends Activity {
	/**
	 * Horizontal start position in pixels, taken from "initialOffset". It stays 0 when the key is
	 * missing or JSON null.
	 */
	private int initialOffset;
	/**
	 * Read as an int from "viewAngleHorizontal". When absent it stays 0, which selects the
	 * scroll-view layout.
	 */
	private float angle;
	private String path;
	private JsonObject objectJson;
	/**
	 * Number of frame files to decode. It stays 0 when the key is absent, and then no frames are
	 * loaded.
	 */
	private int imageCount;
	RecyclerView mRecycler;
	private Intent intent;

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);

		final ActionBar actionBar = this.getActionBar();
		String actionBarPath = SupportUtilities.getActionBarLogo();
		Bitmap logoBitmap;
		// A null, empty or nonexistent logo path falls back to the bundled app_logo drawable.
		if(actionBarPath==null || actionBarPath.isEmpty() || !FileHelper.fileExists(actionBarPath)) {
			logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
		} else {
			logoBitmap = BitmapFactory.decodeFile(actionBarPath);
		}
		ColorDrawable colorDrawable
				= new ColorDrawable(getResources().getColor(R.color.interface_grey));
		if (actionBar != null) {
			actionBar.show();
			actionBar.setLogo(new BitmapDrawable(getResources(), logoBitmap));
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setBackgroundDrawable(colorDrawable);
		}

		if(intent==null)intent = getIntent();
		if(intent.hasExtra("JSON_STRING")) {
			String jsonString = intent.getStringExtra("JSON_STRING");
			JsonParser parser = new JsonParser();
			objectJson = (JsonObject) parser.parse(jsonString);
		}
		// Each key is applied only when it is present and not JSON null. Otherwise its field keeps
		// its default.
		if(objectJson.get("viewAngleHorizontal")!=null && !objectJson.get("viewAngleHorizontal").isJsonNull()) {
			angle = objectJson.get("viewAngleHorizontal").getAsInt();
		}
		if(objectJson.get("initialOffset") != null && !objectJson.get("initialOffset").isJsonNull()) {
			initialOffset = objectJson.get("initialOffset").getAsInt();
		}
		if(objectJson.get("path") != null && !objectJson.get("path").isJsonNull()) {
			path = objectJson.get("path").getAsString();
		}
		if(objectJson.get("imageCount") != null && !objectJson.get("imageCount").isJsonNull()) {
			imageCount = objectJson.get("imageCount").getAsInt();
		}
		ArrayList<Bitmap> bits = new ArrayList<Bitmap>();
		// A missing or unreadable image makes decodeFile return null and is skipped.
		for(int i=0; i<imageCount;i++) {
			// The download directory and "path" are joined with no separator added. For example, a
			// directory ending in "/" plus path "pano" with imageCount 3 reads pano/image_0.jpg,
			// pano/image_1.jpg and pano/image_2.jpg.
			Bitmap frame = BitmapFactory
					.decodeFile(FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false)
							+ path + "/image_" + String.valueOf(i) + ".jpg");
			if (frame != null)
				bits.add(Bitmap.createBitmap(frame));
		}


		if(objectJson.get("imageCount") != null && !objectJson.get("imageCount").isJsonNull()) {
			imageCount = objectJson.get("imageCount").getAsInt();
		}

		mRecycler = new RecyclerView(this);

		// The angle is compared against 360. For example, 360 takes the recycler branch and 180
		// takes the scroll-view branch.
		if(angle >= 360) {
			FullScreenCycleAdapter mAdapter = new FullScreenCycleAdapter(bits);
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

			mRecycler.setLayoutManager(mLayoutManager);
			mRecycler.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mRecycler.setHasFixedSize(false);
			mRecycler.setBackgroundColor(Color.BLACK);
			mRecycler.setAdapter(mAdapter);
			// Starts at adapter position 50, so the smoothScrollBy below moves initialOffset
			// pixels from that item.
			mRecycler.scrollToPosition(50);
			setContentView(mRecycler);
			mRecycler.smoothScrollBy(initialOffset, 0);
		}else {
			final HorizontalScrollView scrollView = new HorizontalScrollView(this);
			scrollView.setBackgroundColor(Color.CYAN);
			scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			LinearLayout layout = new LinearLayout(this);
			layout.setBackgroundColor(Color.RED);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			scrollView.addView(layout);
			for(int i = 0; i < bits.size(); i++) {

				ImageView imageView = new ImageView(this);
				imageView.setImageBitmap(bits.get(i));
				// In portrait each frame keeps its own pixel size. In landscape it gets a square
				// box of width by width and FIT_XY stretches it to fill, so an 800x600 frame is
				// drawn at 800x800.
				if(!SupportUtilities.isLandscape(this)) {
					imageView.setLayoutParams(new ViewGroup.LayoutParams(bits.get(i).getWidth(),
							bits.get(i).getHeight()));
				} else {
					imageView.setLayoutParams(new ViewGroup.LayoutParams(bits.get(i).getWidth(),
							bits.get(i).getWidth()));
					imageView.setAdjustViewBounds(true);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				layout.addView(imageView);
			}
			// The scroll is posted so it runs after layout. Before the scroll view is measured,
			// its child has no width to scroll into.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(initialOffset, 0);
				}
			});
			setContentView(scrollView);
		}
	}
}
