/*
 * Shows a set of images one at a time, stepping through them by horizontal drag or by a repeating
 * animation, or opens a full-screen activity instead. setUpStandardProperties reads the object
 * JSON, builds the ImageView with the first image scaled to the screen, installs the touch handler
 * and finally calls setupAnimation. nextImage and previousImage share currentImage and
 * imageAmount, wrap around at either end, and load each image from the issue's download directory.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.Serializable;

public class RotatingImageObject extends InteractiveObject implements
		Serializable {

	/**
	 * When true, no ImageView is built, and each touch down opens FullScreenRotatingImage.
	 */
	private boolean isFullScreen;
	/**
	 * Loop mode from the JSON loop value. 1 or -1 repeats once, and 99 or -99 repeats forever.
	 * Positive values step forwards and negative values step backwards. Any other value sets no
	 * repeat count and steps nothing.
	 */
	private int autoLoop = 99;
	private ImageView imageView;
	private Animation animation;

	/**
	 * Index into imagesJson, whose keys are expected to be the strings "0" up to imageAmount - 1.
	 */
	private int currentImage = 0;
	private int imageAmount;

	private JsonObject imagesJson;

	private static final int SWIPE_MIN_DISTANCE = 10;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	private float mLastTouchX;
	private float mLastTouchY;

	private GestureDetector mGestureDetector;

	public RotatingImageObject(Context context) {
		super(context);
	}

	private void nextImage() {
		// Past the last image the index wraps to 0; with 3 images, currentImage 2 becomes 0.
		if ((currentImage + 1) < imageAmount) {
			JsonObject imageJson = imagesJson.get(
					String.valueOf(currentImage + 1)).getAsJsonObject();
			// The relative path gets a leading slash and any doubled slash is collapsed, so
			// "/img/a.png" and "img/a.png" both append as "/img/a.png". Images loaded here are
			// shown at their decoded size; only the first image is scaled.
			Bitmap bitmap = BitmapFactory.decodeFile(FileHelper
					.getDownloadDirectory(
							((RendererActivity) getContext())
									.getCurrentIssueID().toString(), false)
					+ (("/" + imageJson.get("path").getAsString()).replace(
							"//", "/")));
			currentImage++;
			imageView.setImageBitmap(bitmap);
		} else {
			currentImage = 0;
			JsonObject imageJson = imagesJson.get(
					String.valueOf(currentImage)).getAsJsonObject();
			Bitmap bitmap = BitmapFactory.decodeFile(FileHelper
					.getDownloadDirectory(IssuePDF.getInstance().getIssueId()
							.toString(), false)
					+ (("/" + imageJson.get("path").getAsString()).replace(
							"//", "/")));
			imageView.setImageBitmap(bitmap);
		}
	}

	private void previousImage() {
		// Stepping back from index 0 wraps to the last image, imageAmount - 1.
		if (currentImage == 0) {
			JsonObject imageJson = imagesJson.get(
					String.valueOf(imageAmount - 1)).getAsJsonObject();
			Bitmap bitmap = BitmapFactory.decodeFile(FileHelper
					.getDownloadDirectory(IssuePDF.getInstance().getIssueId()
							.toString(), false)
					+ (("/" + imageJson.get("path").getAsString()).replace(
							"//", "/")));
			currentImage = imageAmount - 1;
			imageView.setImageBitmap(bitmap);
		} else {
			currentImage--;
			JsonObject imageJson = imagesJson.get(
					String.valueOf(currentImage))
					.getAsJsonObject();
			Bitmap bitmap = BitmapFactory.decodeFile(FileHelper
					.getDownloadDirectory(IssuePDF.getInstance().getIssueId()
							.toString(), false)
					+ (("/" + imageJson.get("path").getAsString()).replace(
							"//", "/")));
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
		animation.setDuration(100);
		imageView.startAnimation(animation);
		// The repeat count bounds the stepping: -1 repeats without end, and 1 gives one repeat and
		// so one step, every 100 ms.
		if (autoLoop == 1 || autoLoop == -1) {
			animation.setRepeatCount(1);
		}
		if (autoLoop == 99 || autoLoop == -99) {
			animation.setRepeatCount(-1);
		}

		// Each repeat steps the image forwards or backwards depending on the loop direction
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				switch (autoLoop) {
				case -99:
					previousImage();
					break;
				case -1:
					previousImage();
					break;
				case 1:
					nextImage();
					break;
				case 99:
					nextImage();
					break;
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// No touch is intercepted, so the ImageView gets the drags. In full-screen mode each touch
		// down launches the activity.
		if (isFullScreen == true && event.getAction() == MotionEvent.ACTION_DOWN) {
			startFullScreenActivity();
		}
		return false;
	}

	@Override
	public void setUpStandardProperties() {
		super.setUpStandardProperties();

		if (objectJson.get("fullScreenOnly") != null
				&& !objectJson.get("fullScreenOnly").isJsonNull()) {
			// fullScreen is read after fullScreenOnly, so when both are present fullScreen wins.
			// Any nonzero integer counts as true.
			isFullScreen = objectJson.get("fullScreenOnly").getAsInt() != 0;
		}

		if (objectJson.get("fullScreen") != null
				&& !objectJson.get("fullScreen").isJsonNull()) {
			isFullScreen = objectJson.get("fullScreen").getAsInt() != 0;
		}

		if (objectJson.get("loop") != null
				&& !objectJson.get("loop").isJsonNull()) {
			autoLoop = objectJson.get("loop").getAsInt();
		}

		if (!isFullScreen) {
			setBackgroundColor(Color.YELLOW);
			imageView = new ImageView(getContext());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			if (objectJson.get("images") != null
					&& !objectJson.get("images").isJsonNull()) {
				imagesJson = objectJson.getAsJsonObject("images");
				// imageAmount is the number of entries, so the keys must run without gaps from "0"
				// for the wrap-around indices to resolve.
				imageAmount = imagesJson.entrySet().size();
				JsonObject imageJson = imagesJson.get(String.valueOf(0))
						.getAsJsonObject();
				Bitmap bitmap = BitmapFactory.decodeFile(FileHelper
						.getDownloadDirectory(IssuePDF.getInstance()
								.getIssueId().toString(), false)
						+ (("/" + imageJson.get("path").getAsString()).replace(
								"//", "/")));

				// Fit the first image to the screen width, or to the height if it would overflow
				float xAmount = (float) SupportUtilities.getScreenWidth(getContext())
						/ (bitmap.getWidth());
				float yAmount = xAmount;

				// Example: a 1080 by 1920 screen and a 540 by 1200 image give xAmount 2. The
				// scaled height of 2400 exceeds 1920, so yAmount becomes 1.6 and the image is
				// scaled to 864 by 1920, keeping its aspect ratio.
				if ((yAmount * bitmap.getHeight()) > SupportUtilities
						.getScreenHeight(getContext())) {
					yAmount = (float) SupportUtilities
							.getScreenHeight(getContext())
							/ (bitmap.getHeight());
				}

				int w = Math.round(bitmap.getWidth() * yAmount);
				int h = Math.round(bitmap.getHeight() * yAmount);

				bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
				imageView.setImageBitmap(bitmap);
			}
			imageView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:

						final float x = event.getX();
						final float y = event.getY();

						// A new touch stops any running auto-rotation and records the start point
						// of the drag.
						imageView.clearAnimation();

						mLastTouchX = x;
						mLastTouchY = y;
						break;
					case MotionEvent.ACTION_MOVE:

						final float nx = event.getX(0);
						final float ny = event.getY(0);

						final float dx = mLastTouchX;
						final float dy = mLastTouchY;

						// Each move event steps exactly one image. Leftward motion goes back, and
						// any other motion, including none, goes forward.
						if (mLastTouchX > nx) {
							previousImage();
						} else {
							nextImage();
						}

						mLastTouchX = nx;
						mLastTouchY = ny;
						break;
					case MotionEvent.ACTION_UP:
						// Lifting the finger attaches the shared animation to the ImageView again.
						imageView.setAnimation(animation);

					}
					return true;
				}
			});
			addView(imageView);
			// Called last, after loop has been read, because setupAnimation picks its repeat count
			// from autoLoop.
			setupAnimation();
		}
	}

	public void startFullScreenActivity() {
		Intent fullScreenActivity = new Intent(getContext(),
				FullScreenRotatingImage.class);
		// The whole object JSON is sent as the JSON_STRING extra.
		fullScreenActivity.putExtra("JSON_STRING", objectJson.toString());
		getContext().startActivity(fullScreenActivity);
	}
}
