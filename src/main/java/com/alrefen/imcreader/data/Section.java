/*
 * Groups a list of Stack objects with a title, description, colour and orientation mode, filled
 * from JSON through Gson and passed between Android components as a Parcelable. Parceling nests: a
 * section writes its stacks, each stack writes its pages, and each page writes its links, each
 * level through its type's CREATOR. Sections sort by id through compareTo, not by sectionId.
 */
package com.alrefen.imcreader.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Section implements Comparable<Section>, Parcelable{

    /**
     * These are the values for the orientation field. Spread is 0, which is also the int default,
     * so a section whose JSON lacks orientationMode ends up as spread.
     */
    public static int ORIENTATION_NATIVE = 1;
    public static int ORIENTATION_PORTRAIT_ONLY = 2;
    public static int ORIENTATION_LANDSCAPE_ONLY = 3;
    public static int ORIENTATION_SPREAD = 0;

    /**
     * There are two ids. sectionId comes from the JSON key sectionId, while id has no JSON mapping
     * and is set through setId. writeToParcel unboxes both, so both must be non-null before
     * parceling.
     */
    @SerializedName("sectionId")
    private Long sectionId;
    private Long id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("stacks")
    private List<Stack> stacks;

    @SerializedName("color")
    private String backgroundColor;

    @SerializedName("orientationMode")
    private int orientation;

    public Section(){}

    /**
     * Reads id, sectionId, title, description, stacks, colour and orientation, in the same order
     * writeToParcel writes them.
     */
    public Section(Parcel in) {
        id = in.readLong();
        sectionId = in.readLong();
        title = in.readString();
        description = in.readString();
        // readTypedList fills a list it is given, so the list starts new and empty. The
        // no-argument constructor leaves stacks null.
        stacks = new ArrayList<Stack>();
        in.readTypedList(stacks, Stack.CREATOR);
        backgroundColor = in.readString();
        orientation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(sectionId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeTypedList(stacks);
        dest.writeString(backgroundColor);
        dest.writeInt(orientation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(Section other) {
        // Orders by id, so both sections need a non-null id. For ids 3 and 7 the result is
        // negative, and section 3 sorts first.
        return this.getId().compareTo(other.getId());
    }

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getDescription() {
        return description;
    }

    public Long getId() {
        return id;
    }

    public int getOrientation() {
        return orientation;
    }

    public Long getSectionId() {
        return sectionId;
    }

    public List<Stack> getStacks() {
        return stacks;
    }

    public String getTitle() {
        return title;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setSectionId(Long sectionId) {
        this.sectionId = sectionId;
    }

    public void setStacks(List<Stack> stacks) {
        this.stacks = stacks;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
