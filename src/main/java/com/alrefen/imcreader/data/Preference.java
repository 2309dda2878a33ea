/*
 * Holds one stored preference as a string key and string value with a numeric id. It also defines
 * constants naming JSON keys for the file path, feed and page URLs, timestamps, colours and logo
 * images.
 */
package com.alrefen.imcreader.data;

public class Preference {
    /**
     * Each constant's name and value can differ. For example, JSON_PRIMARY_COLOUR is
     * tabbuttoncolour and JSON_BANNER_COLOUR is splashscreencolour, so always look up the literal
     * value when matching JSON.
     */
    public static final String JSON_FILEPATH_KEY = "filepath";
    public static final String JSON_INTERFACE_FEED_URL = "interfacefeed";
    public static final String JSON_SUBSCRIBE_PAGE_URL = "subscribepage";
    public static final String JSON_MORE_FROM_US_URL = "morefromus";
    public static final String JSON_TIMESTAMP_KEY = "timestamp";
    public static final String JSON_LAST_MODIFIED = "lastmodified";
    public static final String JSON_PRIMARY_COLOUR = "tabbuttoncolour";
    public static final String JSON_SECONDARY_COLOUR = "tabbuttonselectedcolour";
    public static final String JSON_BANNER_COLOUR = "splashscreencolour";
    public static final String JSON_SPLASH_SCREEN_IMAGE = "splashscreenimage";
    public static final String JSON_SMALL_LOGO = "tabbarimage";
    public static final String JSON_HIGH_RES_LOGO = "highreslogo";
    public static final String JSON_SHOPFRONT_BANNER = "issuespagebanner";

    /**
     * prefsId has a getter but no setter, so only code with direct field access assigns it. The
     * value is always text, whatever type it stands for.
     */
    private Long prefsId;
    private String prefsKey;
    private String prefsValue;

    public Long getPrefsId() {
        return prefsId;
    }

    public String getPrefsKey() {
        return prefsKey;
    }

    public String getPrefsValue() {
        return prefsValue;
    }

    public void setPrefsKey(String prefsKey) {
        this.prefsKey = prefsKey;
    }

    public void setPrefsValue(String prefsValue) {
        this.prefsValue = prefsValue;
    }
}
