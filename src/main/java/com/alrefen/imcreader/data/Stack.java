/*
 * Holds one stack: a list of pages and a left-page flag, filled from JSON through Gson and passed
 * between Android components as a Parcelable. Its pages are parceled through Page.CREATOR.
 * landscapePosition and portraitPosition report the first page's positions, so a stack is placed
 * by that page alone.
 */
package com.alrefen.imcreader.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Stack implements Comparable<Stack>, Parcelable{

    /**
     * These are int forms of the leftPage flag: 1 for left and 0 for right, the same values
     * writeToParcel stores in its flag byte.
     */
    public static int LEFT_PAGE = 1;
    public static int RIGHT_PAGE = 0;

    @SerializedName("stackid")
    private Long stackId;
    private Long id;

    @SerializedName("leftPage")
    private boolean leftPage;

    @SerializedName("pages")
    private List<Page> pages;

    public Stack(){}

    /**
     * Reads id, stackId, the flag byte and the pages in the order writeToParcel writes them.
     * writeLong unboxes the ids, so both must be non-null when a stack is written.
     */
    public Stack(Parcel in) {
        id = in.readLong();
        stackId = in.readLong();
        leftPage = in.readByte() != 0;
        pages = new ArrayList<Page>();
        in.readTypedList(pages, Page.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(stackId);
        dest.writeByte((byte) (leftPage ? 1 : 0));
        dest.writeTypedList(pages);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Stack> CREATOR = new Creator<Stack>() {
        @Override
        public Stack createFromParcel(Parcel in) {
            return new Stack(in);
        }

        @Override
        public Stack[] newArray(int size) {
            return new Stack[size];
        }
    };

    @Override
    public int compareTo(Stack other) {
        // Sorts by id, so both ids must be non-null. Ids 2 and 5 put stack 2 first.
        return this.getId().compareTo(other.getId());
    }

    /**
     * Takes the first page's landscape position, or 0 when there are no pages. For pages at
     * positions 8 and 9, the result is 8. pages must be non-null, which holds after unparceling
     * but not after the no-argument constructor.
     */
    public int landscapePosition() {
        if (pages.size() > 0) {
            return pages.get(0).getLandscapePosition();
        }
        else{
            return 0;
        }
    }

    /**
     * Works like landscapePosition but reads the first page's portrait position, again falling
     * back to 0 for an empty list.
     */
    public int portraitPosition() {
        if (pages.size() > 0) {
            return pages.get(0).getPortraitPosition();
        }
        else{
            return 0;
        }
    }

    public Long getId() {
        return id;
    }

    public List<Page> getPages() {
        return pages;
    }

    public Long getStackId() {
        return stackId;
    }

    public boolean isLeftPage() {
        return leftPage;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLeftPage(boolean leftPage) {
        this.leftPage = leftPage;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    public void setStackId(Long stackId) {
        this.stackId = stackId;
    }
}
