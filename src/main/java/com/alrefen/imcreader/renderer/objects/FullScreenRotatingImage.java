/*
 * Plays a sequence of images from the "images" JSON object as a rotation. Each repeat of a 100 ms
 * Animation steps one frame, and a horizontal drag steps frames by hand. nextImage and
 * previousImage share currentImage and wrap at both ends. They look up entries by string index,
 * "0" up to imageAmount-1. onCreate shows a first frame, then attaches the animation. Touching
 * pauses the animation, and lifting the finger reattaches it.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

public class FullScreenRotatingImage extends Activity {
	private JsonObject objectJson;
	/**
	 * Keys must run as consecutive strings from "0", because every lookup uses String.valueOf of
	 * an index. Each value holds a "path".
	 */
	private JsonObject imageJson;
	private Animation animation;
	/**
	 * Index of the frame on screen, kept in 0..imageAmount-1 by the wrap logic.
	 */
	private int currentImage = 0;
	private int imageAmount;
	// positive values play forward, negative values rewind
	private int autoLoop = 99;
	private ImageView imageView;
	/**
	 * Last touch x, compared with the next move event to pick the drag direction.
	 */
	private float mLastTouchX;
	private float mLastTouchY;

	private void nextImage() {
		// Advances while a next index exists; past the end it wraps to index 0.
		if(currentImage+1<imageAmount) {
			JsonObject nextImage = imageJson.get(String.valueOf(currentImage+1)).getAsJsonObject();
			String path = nextImage.get("path").getAsString();
			// Prefixing a slash and collapsing doubles means "img/a.jpg" and "/img/a.jpg" both
			// become "/img/a.jpg" before they are appended to the download directory.
			path = ("/" + path).replace("//", "/");
			String fullPath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false)
					+ path;
			Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
			currentImage++;
			imageView.setImageBitmap(bitmap);
		} else {
			// Past the last index it wraps. With imageAmount 4 and currentImage 3, index 0 is
			// shown.
			int start = 0;
			currentImage = start;
			JsonObject nextImage = imageJson.get(String.valueOf(start)).getAsJsonObject();
			String path = nextImage.get("path").getAsString();
			path = ("/" + path).replace("//", "/");
			String fullPath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false)
					+ path;
			Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
			imageView.setImageBitmap(bitmap);
		}
	}

	private void previousImage() {
		// At index 0 it wraps to the last frame. With imageAmount 4 it shows index 3.
		if(currentImage==0) {
			JsonObject nextImage = imageJson.get(String.valueOf(imageAmount-1)).getAsJsonObject();
			String path = nextImage.get("path").getAsString();
			path = ("/" + path).replace("//", "/");
			String fullPath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false)
					+ path;
			Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
			currentImage = imageAmount-1;
			imageView.setImageBitmap(bitmap);
		} else {
			// The index is decremented before the lookup, so the frame shown matches currentImage.
			currentImage--;
			JsonObject nextImage = imageJson.get(String.valueOf(currentImage)).getAsJsonObject();
			String path = nextImage.get("path").getAsString();
			path = ("/" + path).replace("//", "/");
			String fullPath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false)
					+ path;
			Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
			imageView.setImageBitmap(bitmap);
		}
	}

	private void setupAnimation() {
		animation = new Animation() {
			@Override
			public void start() {
				super.start();
			}
		};
		// Each 100 ms cycle fires onAnimationRepeat, giving about ten frame steps per second while
		// the animation repeats.
		animation.setDuration(100);
		animation.start();
		if(autoLoop == 1 || autoLoop == -1) {
			// A repeat count of 1 produces a single onAnimationRepeat, which is one frame step.
			animation.setRepeatCount(1);
		}
		if(autoLoop == 99 || autoLoop == -99) {
			animation.setRepeatCount(Animation.INFINITE);
		}
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				switch (autoLoop) {
					case 1:
					case 99: {
						nextImage();
						break;
					}
					case -1:
					case -99: {
						previousImage();
						break;
					}
				}
			}
		});
		// Attaching the animation to the image view is what drives the repeat callbacks.
		imageView.setAnimation(animation);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		Intent intent = getIntent();
		if(intent.hasExtra("JSON_STRING")) {
			String jsonString = intent.getStringExtra("JSON_STRING");
			JsonParser parser = new JsonParser();
			objectJson = (JsonObject) parser.parse(jsonString);
			if(objectJson.get("images")!=null && !objectJson.get("images").isJsonNull()) {
				JsonObject images = objectJson.getAsJsonObject("images");
				imageJson = images;
				imageAmount = imageJson.entrySet().size();
			}
			// The view must exist before nextImage, because nextImage sets the bitmap on it.
			imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setBackgroundColor(Color.BLACK);
			// From currentImage 0 this call shows index 1 when there are several images. With
			// exactly one image it wraps back to index 0.
			nextImage();
			setContentView(imageView);

			setupAnimation();


			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int action = event.getAction();
					final float x, y;
					switch (action & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN: {
							x = event.getX();
							y = event.getY();
							// Clearing the animation stops automatic stepping while the finger is
							// down. ACTION_UP reattaches the same animation.
							imageView.clearAnimation();
							mLastTouchX = x;
							mLastTouchY = y;
							break;
						}
						case MotionEvent.ACTION_UP: {
							imageView.setAnimation(animation);
							break;
						}
						case MotionEvent.ACTION_MOVE: {
							final int pointerIndex = 0;
							x = event.getX(pointerIndex);
							y = event.getY(pointerIndex);
							// A move to a smaller x steps back. Any other move, including one with
							// no change in x, steps forward. For example, x going from 200 to 190
							// calls previousImage.
							if(mLastTouchX>x) {
								previousImage();
							}else {
								nextImage();
							}
							mLastTouchX = x;
							mLastTouchY = y;
						}
					}
					// Returning true consumes the gesture, so the view keeps receiving the move
					// and up events that follow.
					return true;
				}
			});
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked; close this screen
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
