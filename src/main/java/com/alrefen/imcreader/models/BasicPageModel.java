/*
 * Describes one page of an issue: its id, its source page number, whether its background is a PDF,
 * and where its download lives. It travels inside BasicIssueModel's Parcel through writeTypedList
 * and this class's CREATOR. writeToParcel and the Parcel constructor must keep the same field
 * order. backgroundSourceFile is never written to the Parcel, so it is null in any copy rebuilt
 * from one.
 */
package com.alrefen.imcreader.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class BasicPageModel implements Parcelable {
    private int pageId;
    private int sourcePage;
    private BackgroundType backgroundType;
    /**
     * A boxed Long, so it may be null; writeValue and readValue carry that null through a Parcel
     * unchanged.
     */
    private Long downloadId;
    private String downloadPackagePath;
    /**
     * Set only through setBackgroundSourceFile and not parceled, unlike backgroundSourcePath.
     */
    private File backgroundSourceFile;
    private String backgroundSourcePath;

    public BasicPageModel(int pageId, int sourcePage, BackgroundType backgroundType, String backgroundSourcePath) {
        this.pageId = pageId;
        this.sourcePage = sourcePage;
        this.backgroundType = backgroundType;
        this.backgroundSourcePath = backgroundSourcePath;
    }

    /**
     * Reads values in the order writeToParcel writes them: two ints, the type name, the download
     * id, then the two paths.
     */
    protected BasicPageModel(Parcel in) {
        this.pageId = in.readInt();
        this.sourcePage = in.readInt();

        // Only the exact name PDF maps to PDF; any other name becomes OTHER.
        switch (in.readString()){
            case "PDF":
                backgroundType = BackgroundType.PDF;
                break;
            default:
                backgroundType = BackgroundType.OTHER;
        }

        this.downloadId = (Long) in.readValue(Long.class.getClassLoader());
        this.downloadPackagePath = in.readString();
        this.backgroundSourcePath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public File getBackgroundSourceFile() {
        return backgroundSourceFile;
    }

    public String getBackgroundSourcePath() {
        return backgroundSourcePath;
    }

    public BackgroundType getBackgroundType() {
        return backgroundType;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public String getDownloadPackagePath() {
        return downloadPackagePath;
    }

    public int getPageId() {
        return pageId;
    }

    public int getSourcePage() {
        return sourcePage;
    }

    public void setBackgroundSourceFile(File backgroundSourceFile) {
        this.backgroundSourceFile = backgroundSourceFile;
    }

    public void setBackgroundSourcePath(String backgroundSourcePath) {
        this.backgroundSourcePath = backgroundSourcePath;
    }

    public void setBackgroundType(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloadPackagePath(String downloadPackagePath) {
        this.downloadPackagePath = downloadPackagePath;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void setSourcePage(int sourcePage) {
        this.sourcePage = sourcePage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.pageId);
        dest.writeInt(this.sourcePage);
        // Writes the enum name that the Parcel constructor's switch reads back; backgroundType
        // must be set before this call.
        dest.writeString(this.backgroundType.toString());
        dest.writeValue(this.downloadId);
        dest.writeString(this.downloadPackagePath);
        dest.writeString(this.backgroundSourcePath);
    }

    public static final Parcelable.Creator<BasicPageModel> CREATOR = new Parcelable.Creator<BasicPageModel>() {
        @Override
        public BasicPageModel createFromParcel(Parcel in) {
            return new BasicPageModel(in);
        }

        @Override
        public BasicPageModel[] newArray(int size) {
            return new BasicPageModel[size];
        }
    };

    /**
     * Background kinds; the Parcel constructor folds any unmatched name into OTHER.
     */
    public enum BackgroundType{
        PDF,
        OTHER
    }
}
