/*
 * Displays a URL in a WebView under a branded action bar, set up by intent extras. onCreate styles
 * the action bar, copies the url and display flags from the extras into fields, and then calls
 * loadWebView, which builds the WebView and applies those flags. The extras must therefore be read
 * before loading. Links open inside the same WebView, and mailto links go to an email app.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.MailTo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.SimpleWebView;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

public class RendererWebView extends SimpleWebView {
	
	/**
	 * Keys for the boolean intent extras read in onCreate. A caller must use these names, and any
	 * key it leaves out reads as false.
	 */
	public static final String SCALE_PAGE = "scalePage";
	public static final String INTERACTION_ENABLED = "interactionEnabled";
	public static final String SCROLLING_ENABLED = "scrollingEnabled";
	public static final String HORIZONTAL_SCROLLBAR = "horizontalScrollBar";
	public static final String VERTICAL_SCROLLBAR = "verticalScrollBar";
	public static final String ZOOMING_ENABLED = "zoomingEnabled";
	
	private boolean scalesPageToFit;
	private boolean userInteractionEnabled;
	private boolean scrollingEnabled;
	private boolean showVerticalScrollbar;
	private boolean showHorizontalScrollbar;
	private boolean zoomingEnabled;

	@Override
	public void loadWebView() {
		// With no network available, the WebView is never created or loaded.
		if (SupportUtilities.isNetworkAvailable(this)) {
			WebView webview = new WebView(this);
			setContentView(webview);

			webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					// A mailto link is parsed into recipient, subject, body and cc, passed to an
					// email intent, and then the current page is reloaded. Every other URL is
					// loaded in this same WebView, and returning true stops the system from
					// opening it anywhere else.
					if (url.startsWith("mailto:")) {
						MailTo mt = MailTo.parse(url);
						Intent i = newEmailIntent(mt.getTo(), mt.getSubject(),
								mt.getBody(), mt.getCc());
						startActivity(i);
						view.reload();
					} else {
						view.loadUrl(url);
					}
					return true;
				}
			});

			webview.getSettings().setJavaScriptEnabled(true);
			// One flag drives both settings, so a page with a wide viewport is laid out at that
			// width and then zoomed out to fit the screen.
			webview.getSettings().setUseWideViewPort(scalesPageToFit);
			webview.getSettings().setLoadWithOverviewMode(scalesPageToFit);
			webview.getSettings().setBuiltInZoomControls(zoomingEnabled);
			webview.getSettings().setDisplayZoomControls(zoomingEnabled);
			webview.setVerticalScrollBarEnabled(showVerticalScrollbar);
			webview.setHorizontalScrollBarEnabled(showHorizontalScrollbar);
			// Without interaction every touch is taken here; without scrolling only the drags are.
			webview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return !userInteractionEnabled || (!scrollingEnabled && event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});
			webview.loadUrl(url);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
		ActionBar actionBar = getActionBar();

		Bitmap actionBarLogo = null;
		String actionBarLogoPath = SupportUtilities.getActionBarLogo();

		// The custom logo is used only when its path is non-empty and the file exists; otherwise
		// the bundled app logo is decoded.
		if (actionBarLogoPath != null && !actionBarLogoPath.isEmpty()
				&& FileHelper.fileExists(actionBarLogoPath)) {
			actionBarLogo = BitmapFactory.decodeFile(actionBarLogoPath);
		} else {
			actionBarLogo = BitmapFactory.decodeResource(getResources(),
					R.drawable.app_logo);
		}

		ColorDrawable background = new ColorDrawable(getResources().getColor(
				R.color.interface_grey));

		if (actionBar != null) {
			actionBar.show();
			actionBar.setLogo(new BitmapDrawable(getResources(), actionBarLogo));
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setBackgroundDrawable(background);
		}

		Intent i = getIntent();
		// Without extras, the flags keep their default false values and url is left unchanged.
		if (i.getExtras() != null) {
			url = i.getExtras().getString("url");
			scalesPageToFit = i.getExtras().getBoolean(SCALE_PAGE);
			userInteractionEnabled = i.getExtras().getBoolean(
					INTERACTION_ENABLED);
			scrollingEnabled = i.getExtras().getBoolean(SCROLLING_ENABLED);
			showHorizontalScrollbar = i.getExtras().getBoolean(
					HORIZONTAL_SCROLLBAR);
			showVerticalScrollbar = i.getExtras()
					.getBoolean(VERTICAL_SCROLLBAR);
			zoomingEnabled = i.getExtras().getBoolean(ZOOMING_ENABLED);
		}
		loadWebView();
	}
}
