/*
 * Turns a percent-encoded command string into an action on a RendererActivity: step left or right,
 * jump to a numbered page, finish the activity or toggle the scrubber. processURIStream decodes
 * the string with decodeURIPath and passes it to goToPage. goToPage tests for the commands as
 * substrings in a fixed order, so only the first match acts. The helper is a single instance
 * created on the first getInstance call and keeps no state of its own.
 */
package com.alrefen.imcreader.util;

import android.app.Activity;

import com.alrefen.imcreader.renderer.RendererActivity;

public class URIHelper {
    private static URIHelper uriHelper;

    private URIHelper() {

    }

    public static URIHelper getInstance() {
        if (uriHelper == null) {
            uriHelper = new URIHelper();
        }

        return uriHelper;
    }

    /**
     * Decodes only these ten escapes, and only in uppercase hex; any other escape, such as "%2f"
     * or "%25", passes through unchanged.
     */
    public String decodeURIPath(String data) {
        if (data != null) {
            data = data.replace("%5B", "[");
            data = data.replace("%5D", "]");
            data = data.replace("%7B", "{");
            data = data.replace("%7D", "}");
            data = data.replace("%22", "\"");
            data = data.replace("%3A", ":");
            data = data.replace("%20", " ");
            data = data.replace("%2F", "/");
            data = data.replace("%2C", ",");
            data = data.replace("%23", "#");
        }
        return data;
    }

    /**
     * Expects decoded text with JSON-style quoted keys; text holding none of the keys does
     * nothing. The activity is cast to RendererActivity, so a direct caller must pass one, and
     * null data throws.
     */
    public void goToPage(Activity activity, String data) {
        if (data.contains("\"direction\":\"left\"")) {
            // Set before the move, because the page change the move causes clears it.
            RendererActivity.hasMovedPage = true;
            ((RendererActivity) activity).getViewPager().setCurrentItem(((RendererActivity) activity).getCurrentPage() - 1, false);
        }
        else if (data.contains("\"direction\":\"right\"")) {
            RendererActivity.hasMovedPage = true;
            ((RendererActivity) activity).getViewPager().setCurrentItem(((RendererActivity) activity).getCurrentPage() + 1, false);
        }
        else if(data.contains("\"page\":")) {
            // Keeps only digits and minus signs. Any other digit in the payload is
            // merged into the page number, and the result can fail Integer.parseInt.
            data = data.replaceAll("[^-0-9]+", "");

            ((RendererActivity) activity).goToPage(Integer.parseInt(data));
        }
        else if(data.contains("\"exitIssue\":")) {
            activity.finish();
        }
        else if(data.contains("\"toggleScrubber\":")){
            ((RendererActivity) activity).toggleRendererScrubber();
        }
    }

    public void processURIStream(String data, Activity activity){
        // Non-renderer activities, null data and empty data are ignored before any decoding.
        if(activity instanceof RendererActivity && data != null && !data.equals("") ){
            String temp = decodeURIPath(data);

            this.goToPage(activity, temp);
        }
    }
}
