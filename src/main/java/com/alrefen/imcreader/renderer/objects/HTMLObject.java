/*
 * Places an HTML page on an issue page, either inline in a WebView or as a touch area that opens
 * RendererWebView. setUpStandardProperties reads integer flags from the object JSON (nonzero means
 * true), resolves the path, then on the UI thread either calls processInlineHtml or installs a
 * listener that starts the activity on touch-down with the path and flags as extras. The JSON
 * values overwrite, field by field, anything set earlier through the setters.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alrefen.imcreader.BuildConfig;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.URIHelper;

public class HTMLObject extends InteractiveObject {

    /**
     * Intent extra keys for the full-screen browser; they differ from the JSON field names read
     * below, such as scalesPageToFit.
     */
    public static final String SCALE_PAGE = "scalePage";
    public static final String INTERACTION_ENABLED = "interactionEnabled";
    public static final String SCROLLING_ENABLED = "scrollingEnabled";
    public static final String HORIZONTAL_SCROLLBAR = "horizontalScrollBar";
    public static final String VERTICAL_SCROLLBAR = "verticalScrollBar";
    public static final String ZOOMING_ENABLED = "zoomingEnabled";

    private boolean isUrl;
    private boolean scalesPageToFit;
    /**
     * Interaction and scrolling default to on; the other flags default to off when their JSON
     * field is absent.
     */
    private boolean userInteractionEnabled = true;
    private boolean scrollingEnabled = true;
    private boolean showHorizontalScrollbar;
    private boolean showVerticalScrollbar;
    private boolean fullScreen;
    private boolean zoomingEnabled;
    private WebView webView;
    /**
     * Stays empty until resolved or set; in full-screen mode an empty path is still passed as the
     * url extra.
     */
    private String path = "";

    public HTMLObject(Context context) {
        super(context);
    }

    public String getPath() {
        return path;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isUrl() {
        return isUrl;
    }

    public boolean isZoomingEnabled() {
        return zoomingEnabled;
    }

    @Override
    public void removeAllViews() {
        if (webView != null) {
            // Clearing the reference makes resizeHtml a no-op once the views are gone; super
            // removes the WebView from the layout.
            webView = null;
        }

        super.removeAllViews();
    }

    public void resizeHtml() {
        if (webView != null) {
            // Reloads the current page in the existing WebView; nothing happens before
            // processInlineHtml has created one.
            webView.reload();
        }
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setIsUrl(boolean isUrl) {
        this.isUrl = isUrl;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        // READ VALUES FROM NON-NULL JSON FIELDS
        if (objectJson.get("userInteractionEnabled") != null && !objectJson.get("userInteractionEnabled").isJsonNull()) {
            this.userInteractionEnabled = objectJson.get("userInteractionEnabled").getAsInt() != 0;
        }

        if (objectJson.get("scrollingEnabled") != null && !objectJson.get("scrollingEnabled").isJsonNull()) {
            this.scrollingEnabled = objectJson.get("scrollingEnabled").getAsInt() != 0;
        }

        if (objectJson.get("showHorizontalScrollbar") != null && !objectJson.get("showHorizontalScrollbar").isJsonNull()) {
            this.showHorizontalScrollbar = objectJson.get("showHorizontalScrollbar").getAsInt() != 0;
        }

        if (objectJson.get("showVerticalScrollbar") != null && !objectJson.get("showVerticalScrollbar").isJsonNull()) {
            this.showVerticalScrollbar = objectJson.get("showVerticalScrollbar").getAsInt() != 0;
        }

        if (objectJson.get("fullScreen") != null && !objectJson.get("fullScreen").isJsonNull()) {
            this.fullScreen = objectJson.get("fullScreen").getAsInt() != 0;
        }

        if (objectJson.get("zoomingEnabled") != null && !objectJson.get("zoomingEnabled").isJsonNull()) {
            this.zoomingEnabled = objectJson.get("zoomingEnabled").getAsInt() != 0;
        }

        if (objectJson.get("scalesPageToFit") != null && !objectJson.get("scalesPageToFit").isJsonNull()) {
            this.scalesPageToFit = objectJson.get("scalesPageToFit").getAsInt() != 0;
        }

        if (objectJson.get("isUrl") != null && !objectJson.get("isUrl").isJsonNull()) {
            // isUrl is read before path because the path branch below depends on it.
            this.isUrl = objectJson.get("isUrl").getAsInt() != 0;
        }

        if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull()) {
            if (isUrl) {
                // A URL is used exactly as given.
                path = objectJson.get("path").getAsString();
            } else {
                path = "file://" + FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) + "/" + objectJson.get("path").toString().replace("\"", "");
                path = URIHelper.getInstance().decodeURIPath(path);
            }
        }

        // SHOW INLINE CONTENT OR OPEN IT FULL SCREEN ON TOUCH
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            // Views and listeners are touched on the UI thread; the cast needs the view's context
            // to be an Activity.
            @Override
            public void run() {
                // CHECK FULL SCREEN VALUE OF HTML OBJECT
                if (!fullScreen) {
                    processInlineHtml();
                } else {
                    // Full-screen mode adds no child view, so the object's own area is the touch
                    // target.
                    setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    Intent browserIntent = new Intent(getContext(), RendererWebView.class);
                                    browserIntent.putExtra("url", path);
                                    browserIntent.putExtra(SCALE_PAGE, scalesPageToFit);
                                    browserIntent.putExtra(INTERACTION_ENABLED, userInteractionEnabled);
                                    browserIntent.putExtra(SCROLLING_ENABLED, scrollingEnabled);
                                    browserIntent.putExtra(HORIZONTAL_SCROLLBAR, showHorizontalScrollbar);
                                    browserIntent.putExtra(VERTICAL_SCROLLBAR, showVerticalScrollbar);
                                    browserIntent.putExtra(ZOOMING_ENABLED, zoomingEnabled);

                                    getContext().startActivity(browserIntent);
                            }

                            // Every event is reported as handled, so the view's own touch handling
                            // never runs.
                            return true;
                        }
                    });
                }
            }
        });
    }

    public void setZoomingEnabled(boolean zoomingEnabled) {
        this.zoomingEnabled = zoomingEnabled;
    }

    /**
     * Gives the WebView initial scale as a whole percentage: round(w*scale)/w*100, truncated.
     * Width 300 at scale 1.5 gives 450/300*100 = 150; scale 0.333 gives 100/300*100 = 33. A width
     * of 0 gives 0/0, which is NaN and converts to 0.
     */
    private int getScale(int objectWidth) {
        ((WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Double val = new Double(Math.round(objectWidth * objectScale)) / new Double(objectWidth);
        val = val * 100d;

        return val.intValue();
    }

    private void processInlineHtml() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webView = new WebView(getContext());
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                webView.requestFocus(View.FOCUS_DOWN);
                webView.getSettings().setAppCacheEnabled(false);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptEnabled(true);

                // BROWSER LIKE VIEWPORT AND ZOOM SETTINGS
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.setPadding(0, 0, 0, 0);
                // Only set when objectWidth is present; otherwise the WebView's own default scale
                // applies.
                if (objectJson.get("objectWidth") != null && !objectJson.get("objectWidth").isJsonNull()) {
                    webView.setInitialScale(getScale(objectJson.get("objectWidth").getAsInt()));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Remote debugging of page contents follows the build type, on only in debug
                    // builds.
                    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webView.getSettings().setAllowFileAccessFromFileURLs(false);
                    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                }

                // CHECK THAT THE WIDTH AND HEIGHT EXISTS AND ISN'T NULL
                if (objectJson.get("objectWidth") != null && objectJson.get("objectHeight") != null && !objectJson.get("objectWidth").isJsonNull() && !objectJson.get("objectHeight").isJsonNull()) {

                    // The WebView takes the JSON size times objectScale, e.g. 400 x 300 at 1.5
                    // gives 600 x 450. Without both fields it keeps the default params given by
                    // addView.
                    LinearLayout.LayoutParams objectViewParams = new LinearLayout.LayoutParams(Math.round(objectJson.get("objectWidth").getAsInt() * objectScale),
                            Math.round(objectJson.get("objectHeight").getAsInt() * objectScale));

                    webView.setLayoutParams(objectViewParams);
                }

                setActions();

                // loadUrl only starts an asynchronous load, so the view becomes visible again in
                // this same run, before the page has finished.
                webView.setVisibility(View.INVISIBLE);
                addView(webView);

                if (isUrl) {
                    webView.loadUrl(path);
                } else {
                    // File paths use the overload with a null header map; both branches load the
                    // same resolved path.
                    webView.loadUrl(path, null);
                }

                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setActions() {

    }
}
