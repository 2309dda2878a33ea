/*
 * Plain data holder for one carousel media entry: an action string, a link, an optional file id, a
 * delta and a last-update time, with string constants that name JSON keys. It has no logic beyond
 * getters and setters, so any checking of values is up to the callers.
 */
package com.alrefen.imcreader.data;

public class CarouselMedia {
    public static final String JSON_CAROUSEL_MEDIA = "carouselmedia";
    public static final String JSON_CAROUSEL_ENABLED = "compenablecarousel";
    public static final String JSON_ACTION = "action";
    public static final String JSON_LINK = "link";
    public static final String JSON_FILEPATH = "filepath";

    private long id;

    private String action;

    /**
     * Boxed Long, so it may be null; unboxing it into a long without a null check throws
     * NullPointerException.
     */
    private Long lastUpdatedTime;

    private String link;

    /**
     * Also a boxed Long that may be null, unlike id, which is a primitive long and defaults to 0.
     */
    private Long fileId;

    /**
     * Primitive int, so it reads as 0 until set.
     */
    private int delta;



    public String getAction() {
        return action;
    }

    public int getDelta() {
        return delta;
    }

    public Long getFileId() {
        return fileId;
    }

    public long getId() {
        return id;
    }

    public Long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public String getLink() {
        return link;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastUpdatedTime(Long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
