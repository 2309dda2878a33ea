/*
 * Shows an HTML page from the downloaded issue folder inside a WebView placed as a page object,
 * and gives the page's scripts a bridge back into the app. setUpStandardProperties builds the page
 * path from the object JSON. Only when that file exists does it create the WebView on the UI
 * thread and pass it to setupWebView, which sizes it, enables scripting and loads the page. The
 * bridge methods are called from page script, so those that touch views post their work to the UI
 * thread, and sound calls go to the shared SoundManager. The path and rootDirectory fields set
 * during setup are read later by openCamera and playSound.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alrefen.imcreader.BuildConfig;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CrossWalkObject extends InteractiveObject {

    private static final String TAG = "IMCR.CrossWalk";
    private WebView webView;
    /**
     * Passed to SoundManager as the current source on each playSound call; nothing in this class
     * reassigns it, so it stays empty.
     */
    private String currentSource = ""; // Latest media source.

    // Audio related variables.
    private List<MediaPlayer> mediaPlayers = new ArrayList<>();
    /**
     * Folder holding the loaded HTML page, used by playSound to resolve relative media names; null
     * until setUpStandardProperties has built a path.
     */
    private String rootDirectory;

    /**
     * Absolute path of the HTML page; empty until setUpStandardProperties builds it.
     */
    private String path = "";

    private boolean paused = false;


    public CrossWalkObject(Context context) {
        super(context);
    }

    /**
     * Left empty, so calls to remove children keep the WebView attached.
     */
    @Override
    public void removeAllViews() {
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();
        // All three keys must be present and non-null, because setupWebView reads objectWidth and
        // objectHeight without checking them.
        if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull()
                && objectJson.get("objectWidth") != null && !objectJson.get("objectWidth").isJsonNull()
                && objectJson.get("objectHeight") != null && !objectJson.get("objectHeight").isJsonNull()) {
            // Example: a JSON path of "media/widget.js" becomes "/media/widget.js", doubled
            // slashes collapse, and ".js" is swapped for ".html", giving the download folder plus
            // "/media/widget.html".
            path = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) +
                    ("/" + objectJson.get("path").getAsString()).replace("//", "/").replace(".js", ".html");
            // For the example above this is the download folder plus "/media".
            rootDirectory = new File(path).getParent();
            // Without the file no WebView is created and the object stays empty.
            if (FileHelper.fileExists(path)) {
                Activity activity = (Activity) getContext();
                // The WebView is created and attached on the UI thread, and webView is assigned
                // before setupWebView uses it.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        webView = new WebView(getContext());
                        setupWebView(path);
                        // The soft reference is read back at once, so this adds the same WebView
                        // that the field still holds.
                        addView(new SoftReference<>(webView).get());
                    }
                });
            }
        }
    }

    /**
     * Sizes this object and the WebView to 90% of the scaled JSON size, enables script, DOM
     * storage and file-URL access, attaches the bridge, loads the page hidden and reveals it after
     * a delay. It needs webView set and objectJson holding objectWidth and objectHeight.
     */
    public void setupWebView(String path) {
        // Example: objectWidth 400 at objectScale 1.5 gives round(400 × 1.5 × 0.9) = 540 pixels.
        final int width = Math.round(this.objectJson.get("objectWidth").getAsInt() * objectScale * 0.9f);
        final int height = Math.round(this.objectJson.get("objectHeight").getAsInt() * objectScale * 0.9f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

        setLayoutParams(params);

        RendererActivity activity = (RendererActivity) getContext();
        activity.getViewPager().setPagingEnabled(true);

        webView.setLayoutParams(params);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of page content is on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 16 and later, these let the page loaded from a file URL read other local
            // files and make requests to any origin.
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // Page scripts reach the JavaScriptInterface methods through the global name Limpet.
        webView.addJavascriptInterface(new JavaScriptInterface(), "Limpet");
        webView.loadUrl("file://" + path);
        // Stays hidden until the delayed task below shows it.
        webView.setVisibility(View.INVISIBLE);

        webView.setWebChromeClient(new WebChromeClient() {

            // Page console output goes to the log, and returning true marks each message as
            // handled.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, "MyApplication"
                        + cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return true;
            }
        });

        // After 1500 ms the WebView is made visible.
        webView.postDelayed(new Runnable() {
            public void run() {
                if (webView != null) {
                    webView.setVisibility(VISIBLE);
                    // If we want to put the contents of
                    // a camera picture into the mef object.
                    if (RendererActivity.encodedBitmap != null
                            && !RendererActivity.encodedBitmap.equals("")) {
                        // A captured photo waiting in RendererActivity.encodedBitmap is passed to
                        // the page's pictureDataToScreen function as a quoted string.
                        webView.loadUrl("javascript:pictureDataToScreen(\"" +
                                RendererActivity.encodedBitmap + "\")");
                    }
                }
            }
        }, 1500);
    }

    /**
     * Methods callable from page script; the WebView invokes them on a background thread, not the
     * main thread, which is why several compare loopers and post view work to the UI thread.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public void alertWithMessage(String message) {
            // The dialog is shown only when the call arrives off the main thread; a call made on
            // the main thread shows nothing.
            if(Looper.myLooper() != Looper.getMainLooper()) {
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                        alertDialog.setTitle("Alert");
                        alertDialog.setMessage(message);
                        alertDialog.show();
                    }
                });
            }
        }

        @JavascriptInterface
        public int getDeviceHeight() {
            // Reports the screen size from SupportUtilities, not the size of the WebView.
            return SupportUtilities.getScreenHeight(getContext());
        }

        @JavascriptInterface
        public int getDeviceWidth() {
            return SupportUtilities.getScreenWidth(getContext());
        }

        @JavascriptInterface
        public void openCamera(String cameraString) {
            if(Looper.myLooper() != Looper.getMainLooper()) {
                ((RendererActivity)getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(getContext(), CameraActivity.class);
                        intent.putExtra("OBJECTJSON", URIHelper.getInstance().decodeURIPath(cameraString));
                        // Removing "index.html" hands CameraActivity the page's folder with its
                        // trailing slash, e.g. ".../media/index.html" becomes ".../media/".
                        intent.putExtra("PATH", path.replace("index.html", ""));
                        getContext().startActivity(intent);
                    }
                });
            }
        }

        @JavascriptInterface
        public void parseUri(String query) {
            // If somehow we've managed to fire off multiple page turns,
            // lets not act on them, if none, then carry on as normal.
            if (!RendererActivity.hasMovedPage) {
                ((RendererActivity)getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        // The URI is processed on the UI thread, with the activity as context.
                        URIHelper.getInstance().processURIStream(query,
                                (RendererActivity) getContext());
                    }
                });
            }
        }

        @JavascriptInterface
        public void pauseSound() {
            SoundManager.getInstance().stopPlaying();
        }

        @JavascriptInterface
        public void playSound(String srcMedia) {
            if(Looper.myLooper() != Looper.getMainLooper()) {
                if (!srcMedia.contains("file:///")) {
                    String mediaRoot = rootDirectory;
                    srcMedia = "file://" + mediaRoot + "/" + srcMedia;
                }
                SoundManager.getInstance().initialiseMediaPlayer(currentSource, srcMedia, false);
            }
        }

        /**
         * Decodes a base64 PNG sent by the page, writes it to the public Snapshots folder under a
         * timestamp name, then asks the media scanner to index the file.
         */
        @JavascriptInterface
        public void saveSnapshot(String encodedImage) {

            // Get the current date and time.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
            Calendar cal = Calendar.getInstance();
            // The name has one-second resolution, so a second save within the same second writes
            // to the same file.
            String date = dateFormat.format(cal.getTimeInMillis());

            String str = Environment.getExternalStoragePublicDirectory("Snapshots")
                    + "/" + date + ".png";

            File dir = Environment.getExternalStoragePublicDirectory("Snapshots");
            if (!dir.exists()) {
                try {
                    // mkdir creates only this last folder level and its boolean result is ignored;
                    // a SecurityException is logged and the write below is still attempted.
                    dir.mkdir();
                } catch(SecurityException se) {
                    Log.v(TAG, "Can not create directory: " +
                            Environment.getExternalStoragePublicDirectory("Snapshots"));
                }
            }

            FileOutputStream fos = null;
            try {
                if(encodedImage != null) {

                    fos = new FileOutputStream(str);
                    // Stripping the PNG data-URL prefix lets both a bare base64 string and a
                    // canvas toDataURL result decode.
                    byte[] bytesFromEncodedImage = Base64.decode(
                            encodedImage.replace("data:image/png;base64,", ""),
                            Base64.DEFAULT);

                    fos.write(bytesFromEncodedImage);
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) {
                // Any failure, including malformed base64, is only printed, and the page's call
                // returns normally.
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
                // The scan is requested even when nothing was written, for example when
                // encodedImage is null.
                MediaScannerConnection.scanFile(getContext(),
                        new String[]{str}, new String[]{"image/png"}, null);
            }
        }
    }
}
