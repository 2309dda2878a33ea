/*
 * Holds one page's layout and asset data, filled from JSON through Gson's @SerializedName keys and
 * passed between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * handle the fields in exactly the same order and with the same types, because a Parcel carries no
 * field names. The nested LinkInfo list is written last, through its own Parcelable code. Stack
 * parcels its pages through CREATOR and reads the first page's portrait and landscape positions.
 */
package com.alrefen.imcreader.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.artifex.mupdfdemo.LinkInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Page implements Parcelable{
    public final static int PAGING_SMOOTH=0;
    public final static int PAGING_PAGED=1;
    @SerializedName("pageId")
    private Long id;
    private String pageOrientation;
    private int pageOrder;
    private int portraitPosition;
    private int landscapePosition;
    @SerializedName("previewPath")
    private String previewPath;
    @SerializedName("thumbPath")
    private String thumbPath;
    @SerializedName("backgroundColor")
    private String backgroundColor;
    @SerializedName("backgroundSrc")
    private String backgroundPath;
    @SerializedName("backgroundType")
    private String backgroundType;
    @SerializedName("showCI")
    private String customInterfaceIdentifier;
    @SerializedName("width")
    private float width;
    @SerializedName("height")
    private float height;
    @SerializedName("objectPath")
    private String objectPath;
    @SerializedName("pagingEnabled")
    private int pagingEnabled;

    private boolean isInteractive;
    private List<LinkInfo> links;

    /**
     * Gson and setter-based callers use this constructor, and every reference field starts null.
     */
    public Page(){}

    /**
     * Reads the fields back in the order writeToParcel wrote them. Adding, removing or reordering
     * a field on one side but not the other shifts every later read. The boolean comes from one
     * byte, where any non-zero value means true.
     */
    public Page(Parcel in) {
        id = in.readLong();
        pageOrientation = in.readString();
        pageOrder = in.readInt();
        previewPath = in.readString();
        thumbPath = in.readString();
        backgroundColor = in.readString();
        backgroundPath = in.readString();
        backgroundType = in.readString();
        customInterfaceIdentifier = in.readString();
        objectPath = in.readString();
        pagingEnabled = in.readInt();

        width = in.readFloat();
        height = in.readFloat();

        isInteractive = in.readByte() != 0;
        portraitPosition=in.readInt();
        landscapePosition=in.readInt();
        links= new ArrayList<LinkInfo>();
        // readTypedList appends into the list it is given, which is why an empty list is created
        // just before.
        in.readTypedList(links, LinkInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeLong takes a primitive, so id is unboxed here and must hold a value before a page
        // is parceled.
        dest.writeLong(id);
        dest.writeString(pageOrientation);
        dest.writeInt(pageOrder);
        dest.writeString(previewPath);
        dest.writeString(thumbPath);
        dest.writeString(backgroundColor);
        dest.writeString(backgroundPath);
        dest.writeString(backgroundType);
        dest.writeString(customInterfaceIdentifier);
        dest.writeString(objectPath);
        dest.writeInt(pagingEnabled);

        dest.writeFloat(width);
        dest.writeFloat(height);

        // The flag is stored as 1 or 0 in a single byte, which matches the != 0 test on read.
        dest.writeByte((byte) (isInteractive ? 1 : 0));
        dest.writeInt(portraitPosition);
        dest.writeInt(landscapePosition);
        // Each LinkInfo is written by its own Parcelable implementation and read back with
        // LinkInfo.CREATOR.
        dest.writeTypedList(links);
    }

    /**
     * Android calls createFromParcel to rebuild a page and newArray to size arrays of pages.
     * Stack's readTypedList also goes through this object.
     */
    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public String getBackgroundType() {
        return backgroundType;
    }

    public String getCustomInterfaceIdentifier() {
        return customInterfaceIdentifier;
    }

    public float getHeight() {
        return height;
    }

    public Long getId() {
        return id;
    }

    public int getLandscapePosition() {
        return landscapePosition;
    }

    /**
     * Returns the stored list itself, not a copy. Changes a caller makes show up in this page and
     * in anything parceled later.
     */
    public List<LinkInfo> getLinks(){ return links; };

    public String getObjectPath() {
        return objectPath;
    }

    public int getPageOrder() {
        return pageOrder;
    }

    public String getPageOrientation() {
        return pageOrientation;
    }

    public int getPagingEnabled() {
        return pagingEnabled;
    }

    public int getPortraitPosition() {
        return portraitPosition;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public float getWidth() {
        return width;
    }

    public boolean isInteractive() {
        return isInteractive;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public void setBackgroundType(String backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * Turns null into an empty string, so a value set through this setter is never null. Gson sets
     * fields by reflection and the Parcel constructor uses readString, so those paths can still
     * leave the field null.
     */
    public void setCustomInterfaceIdentifier(String customInterfaceIdentifier) {
        if (customInterfaceIdentifier != null){
            this.customInterfaceIdentifier = customInterfaceIdentifier;
        }
        else {
            this.customInterfaceIdentifier = "";
        }
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsInteractive(boolean isInteractive) {
        this.isInteractive = isInteractive;
    }

    public void setLandscapePosition(int landscapePosition) {
        this.landscapePosition = landscapePosition;
    }

    public void setLinks(List<LinkInfo> links) {
        this.links = links;
    }

    public void setObjectPath(String objectPath) {
        this.objectPath = objectPath;
    }

    public void setPageOrder(int pageOrder) {
        this.pageOrder = pageOrder;
    }

    public void setPageOrientation(String pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public void setPagingEnabled(int pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public void setPortraitPosition(int portraitPosition) {
        this.portraitPosition = portraitPosition;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
