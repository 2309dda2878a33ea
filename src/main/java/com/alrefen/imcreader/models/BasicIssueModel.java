/*
 * Holds one issue's identity, download mode, URLs, pages and download bookkeeping, and carries
 * them between Android components as a Parcelable. The field-by-field constructor sets only
 * identity, mode and the two URLs. Pages and download ids are filled in later through the setters
 * or the add methods, which create their lists on first use. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, because a Parcel stores no field
 * names. Pages are written and rebuilt through BasicPageModel's own CREATOR.
 */
package com.alrefen.imcreader.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BasicIssueModel implements Parcelable {

    private static final String TAG = "Skel.BasIss";

    /**
     * Rebuilds an issue from a Parcel produced by writeToParcel, reading each value in the exact
     * order it was written; reordering either side shifts every later field.
     */
    public BasicIssueModel(Parcel si){

        this.title = si.readString();
        this.issueId = si.readString();
        this.publicationId = si.readString();

        // The download mode travels as its enum name; a name not matched by the cases below leaves
        // downloadType null.
        String downloadType = si.readString();

        switch (downloadType){
            case "STREAMING":
                this.downloadType = IssueDownloadType.STREAMING;
                break;
            case "SINGLE_DOWNLOAD":
                this.downloadType = IssueDownloadType.SINGLE_DOWNLOAD;
                break;
            case "PRESSRUN":
                this.downloadType = IssueDownloadType.PRESSRUN;
                break;
        }


        this.issueUrl = si.readString();
        this.coverUrl = si.readString();
        // Each page is rebuilt by BasicPageModel.CREATOR, matching writeTypedList on the writing
        // side.
        this.pages = si.createTypedArrayList(BasicPageModel.CREATOR);
        this.issuesJsonRepresentation = si.readString();
        this.manifestJson = si.readString();
        // The flag travels as a single byte, so any non-zero value reads back as true.
        this.isDownloaded = si.readByte() != 0;
        this.downloadId = si.readLong();
        // The Long class loader lets readArrayList resolve the values that writeList stored.
        this.downloadIds = si.readArrayList(Long.class.getClassLoader());
        this.issueRootDirectoryPath = si.readString();

        Log.v(TAG, "BasicIssueModel created from parcel");

    }

    /**
     * Leaves pages, downloadIds, both JSON strings and the root path null, downloadId 0 and
     * isDownloaded false until they are set later.
     */
    public BasicIssueModel(String title, String issueImcId, String publicationImcId, IssueDownloadType downloadType, String path, String coverFile) {
        this.title = title;
        this.issueId = issueImcId;
        this.publicationId = publicationImcId;
        this.downloadType = downloadType;
        this.issueUrl = path;
        this.coverUrl = coverFile;
    }

    private String title;
    private String issueId;
    private String publicationId;
    private String coverUrl;

    private IssueDownloadType downloadType;
    private String issueUrl;

    /**
     * Several download ids for one issue, collected through addDownloadId; stays null while none
     * have been added.
     */
    private List<Long> downloadIds;
    private List<BasicPageModel> pages;

    private boolean isDownloaded;
    private long downloadId;
    private String issueRootDirectoryPath;
    private String issuesJsonRepresentation;
    private String manifestJson;

    public String getCoverUrl() {
        return this.coverUrl;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public List<Long> getDownloadIds() {
        return downloadIds;
    }

    public IssueDownloadType getDownloadType() {
        return downloadType;
    }

    public String getIssueId() {
        return this.issueId;
    }

    public String getIssueRootDirectoryPath() {
        return issueRootDirectoryPath;
    }

    public String getIssueUrl() {
        return this.issueUrl;
    }

    public String getIssuesJsonRepresentation() {
        return issuesJsonRepresentation;
    }

    public String getManifestJson() {
        return manifestJson;
    }

    public List<BasicPageModel> getPages() {
        return pages;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public void setIssueRootDirectoryPath(String issueRootDirectoryPath) {
        this.issueRootDirectoryPath = issueRootDirectoryPath;
    }

    public void setIssuesJsonRepresentation(String issuesJsonRepresentation) {
        this.issuesJsonRepresentation = issuesJsonRepresentation;
    }

    public void setManifestJson(String manifestJson) {
        this.manifestJson = manifestJson;
    }

    public void setPages(List<BasicPageModel> pages) {
        this.pages = pages;
    }

    /**
     * Creates the list on the first call, so getDownloadIds returns null for an issue that never
     * had an id added.
     */
    public void addDownloadId(long pressRunDownloadId) {
        if (downloadIds == null)
            downloadIds = new ArrayList<>();

        downloadIds.add(pressRunDownloadId);
    }

    /**
     * Creates the page list on the first call; later calls append in order, so pages keep the
     * order they were added in.
     */
    public void addPage(BasicPageModel downloadPage) {
        if (this.pages == null) {
            this.pages = new ArrayList<>();
        }

        this.pages.add(downloadPage);
    }

    @Override
    public String toString() {
        // Only SINGLE_DOWNLOAD prints as DOWNLOAD; both PRESSRUN and STREAMING print as STREAMING.
        return "Title: " + title + " Issue ID: " + issueId + " Type: " + (downloadType == IssueDownloadType.SINGLE_DOWNLOAD ? "DOWNLOAD" : "STREAMING");
    }

    ///////////// MAKE THIS PARCELABLE /////////////

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.issueId);
        dest.writeString(this.publicationId);
        // Writes the enum name, for example PRESSRUN, which the Parcel constructor's switch maps
        // back; downloadType must be set before this call.
        dest.writeString(this.downloadType.toString());
        dest.writeString(this.issueUrl);
        dest.writeString(this.coverUrl);
        dest.writeTypedList(this.pages);
        dest.writeString(this.issuesJsonRepresentation);
        dest.writeString(this.manifestJson);
        dest.writeByte((byte) (this.isDownloaded ? 1 : 0));
        dest.writeLong(this.downloadId);
        // Written with writeList and read back with readArrayList, so the list keeps its order
        // across the Parcel.
        dest.writeList(this.downloadIds);
        dest.writeString(this.issueRootDirectoryPath);
    }

    /**
     * Android calls this to rebuild issues from a Parcel or to allocate typed arrays of them;
     * rebuilding delegates to the Parcel constructor.
     */
    public static final Creator<BasicIssueModel> CREATOR = new Creator<BasicIssueModel>() {
        @Override
        public BasicIssueModel createFromParcel(Parcel in) {
            return new BasicIssueModel(in);
        }

        @Override
        public BasicIssueModel[] newArray(int size) {
            return new BasicIssueModel[size];
        }
    };

    ///////////// ENUMS /////////////
    public enum IssueDownloadType {
        STREAMING,
        SINGLE_DOWNLOAD,
        PRESSRUN
    }
}
