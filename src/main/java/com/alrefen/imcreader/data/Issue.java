/*
 * Holds one issue's catalogue, purchase, download and display state, and carries it between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must stay in
 * lockstep: the same fields in the same order, with optional Longs encoded as -1 and the manifest
 * JSON sent as text. Content is held as Section objects; a flat stack list is built lazily from
 * their stacks on first stack access and then kept apart from them. Equality and hashing rest on
 * issueId alone, and natural ordering is by on-sale date. The string constants name keys for
 * bundles, stored fields and issue JSON.
 */
package com.alrefen.imcreader.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The only derived state is the lazily built stack list; every other field is set directly through
 * setters or read from a Parcel.
 */
public class Issue implements Comparable<Issue>, Parcelable {

    public static final String SPLASH_IMAGE = "splash_image";
    public static final String IMAGE_CREATE_SUCCESS = "imageCreateSuccess";

    /**
     * Keys for Bundle values, grouped by their prefix; nothing in this class reads or writes them
     * itself.
     */
    public static final String BUNDLE_ISSUE_ORIENTATION = "issueOrientation";
    public static final String BUNDLE_DOWNLOAD_ID = "downloadId";
    public static final String BUNDLE_ISSUE_ID = "issueId";
    public static final String BUNDLE_DOWNLOAD_FLAG = "downloadFlag";

    /**
     * Names for stored fields. Some spellings differ from the JSON_ keys for similar data: the
     * sale date is "onsaledate" here but "saledate" among the JSON_ keys, so the two sets are not
     * interchangeable.
     */
    public static final String FIELD_LAST_MODIFIED = "lastmodified";
    public static final String FIELD_NAME_ISSUE_ID = "issueid";
    public static final String FIELD_NAME_FREE = "free";
    public static final String FIELD_NAME_ONSALE_DATE = "onsaledate";
    public static final String FIELD_NAME_BOUGHT = "issuebought";

    public static final String FIELD_NAME_DOWNLOADING = "issuedownloading";
    public static final String FIELD_NAME_DOWNLOADED = "issuedownloaded";
    public static final String FIELD_NAME_DOWNLOAD_ID = "issuedownloadid";
    public static final String FIELD_NAME_ISSUE_PACKAGE_ID = "issuePackageId";
    public static final String FIELD_NAME_ISSUE_COVER_ID = "issueCoverId";
    public static final String FIELD_NAME_ISSUE_LAST_PAGE_INDEX = "lastPageIndex";
    public static final String FIELD_NAME_PRICE_AMOUNT_MICROS = "price_amount_micros";
    public static final String FIELD_NAME_PRICE_CURRENCY_CODE = "price_currency_code";
    public static final String FIELD_NAME_IS_SPECIAL = "isspecialissue";
    public static final String FIELD_NAME_HIDE = "hidden";
    public static final String FIELD_NAME_BILLING = "billingid";
    public static final String FIELD_FREE_TO_SUBSCRIBERS = "freetosubscribers";

    /**
     * Three distinct orientation codes; the orientation field is a bare int and nothing in this
     * class checks it against them.
     */
    public static final int ISSUE_ORIENTATION_BOTH = 0;
    public static final int ISSUE_ORIENTATION_PORTRAIT = 1;
    public static final int ISSUE_ORIENTATION_LANDSCAPE = 2;

    /**
     * Parcelable requires this static creator; it rebuilds an Issue through the Parcel
     * constructor, so it works only while that constructor matches writeToParcel.
     */
    public static final Creator<Issue> CREATOR = new Creator<Issue>() {
        @Override
        public Issue createFromParcel(Parcel source) {
            return new Issue(source);
        }

        @Override
        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };
    /**
     * Keys for the issue JSON. A few share a value with the FIELD_ set, such as "issueid" and
     * "lastmodified", while most are spelled differently.
     */
    public static final String JSON_TITLE = "issuetitle";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_ON_SALE_DATE = "saledate";
    public static final String JSON_IS_FREE = "freeissue";
    public static final String JSON_ISSUE_ID = "issueid";
    public static final String JSON_DOWNLOAD_PATH = "filedownload";
    public static final String JSON_MODIFIED = "lastmodified";
    public static final String JSON_MIN_CLIENT_VERSION = "issueversion";
    public static final String JSON_HIDE_ISSUE = "hideissue";
    public static final String JSON_FILE_PATH = "filepath";
    public static final String JSON_KINDLE_STREAMING_ISSUE = "hasstreamingissue";
    public static final String JSON_ANDROID_STREAMING_ISSUE = "hasstreamingissu";
    public static final String JSON_STREAMING_PATH = "streamingurl";
    public static final String JSON_COVER_DOWNLOAD_PATH = "coverimage";
    public static final String JSON_BILLING_ID = "productid";
    public static final String JSON_ORIENTATION = "issueorientation";
    public static final String JSON_PINCH_ZOOM = "pinchzoom";
    public static final String JSON_LOCAL_COVER = "localcoverpath";
    public static final String JSON_BACKGROUND_COLOUR = "backgroundcolour";

    private long lastModified;

    /**
     * Boxed so it can be null; equals and hashCode accept null, but writeToParcel unboxes it, so
     * it must be set before parceling.
     */
    private Long issueId;

    private boolean issueBought;

    private String rootDirectory;

    private boolean freeIssue;

    private JsonObject manifestJson;

    private Long issuePackageId;

    /**
     * Unboxed by writeToParcel and compareTo, so it must be non-null for either call.
     */
    private Long onSaleDate;

    private Long issueCoverId;

    private String priceAmountMicros;

    private String priceCurrencyCode;

    private boolean isSpecialIssue;

    /**
     * Source the stack list is built from. Replacing or editing it later doesn't change a stack
     * list already built.
     */
    private List<Section> sections;

    private HashMap<String, String> customInterfaces;

    private boolean hiddenIssue;

    private String billingId;

    /**
     * Starts at -1 from the default constructor, a value no zero-based index takes; it is parceled
     * as it stands.
     */
    private int lastPageIndex;

    /**
     * Public, and the only field left out of the parcel, so a copy rebuilt from a Parcel starts at
     * 0.
     */
    public int lastDownloadProgress;

    private String title;

    private String description;

    private String issuePrice;

    private Long fileVersion;

    private boolean streamingIssue;

    private boolean pinchzoom;

    private String minClientVersion;

    private String backgroundColour;

    private int orientation;

    /**
     * Null means not built yet. Every stack method except getStackListSize, clearStackList and
     * populateStackList builds it from sections first.
     */
    private List<Stack> stackList;

    private boolean freeToSubscribers;

    private boolean downloaded;

    /**
     * Null when there is none; parceled as -1.
     */
    private Long downloadId;

    private boolean scrubberEnabled;

    private boolean scrollingEnabled;

    private boolean navigationEnabled;

    private boolean processed;

    private boolean processing;

    private boolean createdImages;

    private boolean creatingImages;

    private boolean downloading;

    private boolean downloadPaused;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving, adding or dropping one
     * field on either side shifts every later read and corrupts the rest of the object.
     */
    public Issue(Parcel source) {
        rootDirectory = source.readString();
        // Always non-null after reading, unlike the Longs below that map -1 back to null.
        issueId = source.readLong();
        billingId = source.readString();
        title = source.readString();
        description = source.readString();
        onSaleDate = source.readLong();
        issuePrice = source.readString();
        // Booleans travel as one byte, 1 for true; any non-zero byte reads back as true.
        freeIssue = (source.readByte() != 0);
        hiddenIssue = (source.readByte() != 0);
        streamingIssue = (source.readByte() != 0);
        pinchzoom = (source.readByte() != 0);
        freeToSubscribers = (source.readByte() != 0);
        minClientVersion = source.readString();
        backgroundColour = source.readString();
        orientation = source.readInt();
        issueBought = (source.readByte() != 0);
        processed = (source.readByte() != 0);
        lastModified = source.readLong();
        processing = (source.readByte() != 0);
        createdImages = (source.readByte() != 0);
        creatingImages = (source.readByte() != 0);
        downloaded = (source.readByte() != 0);
        downloading = (source.readByte() != 0);
        // A missing download id is written as -1 and is turned back into null here.
        downloadId = source.readLong();
        if (downloadId == -1) {
            downloadId = null;
        }
        downloadPaused = (source.readByte() != 0);
        // -1 is written in place of a null id
        issuePackageId = source.readLong();
        if (issuePackageId == -1) {
            issuePackageId = null;
        }
        issueCoverId = source.readLong();
        if (issueCoverId == -1) {
            issueCoverId = null;
        }
        lastPageIndex = source.readInt();
        priceAmountMicros = source.readString();
        priceCurrencyCode = source.readString();
        isSpecialIssue = (source.readByte() != 0);
        // readTypedList fills the list it is given, so an empty list is created first.
        sections = new ArrayList<>();
        source.readTypedList(sections, Section.CREATOR);
        customInterfaces = source.readHashMap(null);
        // Same -1-for-null rule as the ids above: a fileVersion of 3 round-trips as 3, and a null
        // one is written as -1 and read back as null.
        fileVersion = source.readLong();
        if (fileVersion == -1) {
            fileVersion = null;
        }
        scrubberEnabled = (source.readByte() != 0);
        scrollingEnabled = (source.readByte() != 0);
        navigationEnabled = (source.readByte() != 0);
        stackList = new ArrayList<>();
        source.readTypedList(stackList, Stack.CREATOR);
        // The manifest travels as JSON text and is parsed into a new JsonObject; null text gives a
        // null manifest.
        String manifest = source.readString();
        manifestJson = manifest != null ? new JsonParser().parse(manifest).getAsJsonObject() : null;
        // An empty stack list is set back to null, so the next stack access rebuilds it from
        // sections instead of seeing a built but empty list.
        if (stackList.size() == 0) {
            stackList = null;
        }
    }

    /**
     * freeIssue starts true and lastPageIndex at -1; every other field takes its Java default, so
     * the ids, sections and stackList start null.
     */
    public Issue() {
        lastDownloadProgress = 0;
        freeIssue = true;
        lastPageIndex = -1;
    }

    /**
     * Assigns the new list before filling it: populateStackList calls addStackToList, which calls
     * back here, and that nested call must find a non-null list and return at once.
     */
    private void createStackList() {
        if (stackList == null) {
            stackList = new ArrayList<>();
            populateStackList();
        }
    }

    /**
     * Reports 0 for an unbuilt list without building it, so it can return 0 while sections still
     * hold stacks.
     */
    public int getStackListSize() {
        if (stackList != null) {
            return stackList.size();
        } else {
            return 0;
        }
    }

    public void addStackToList(Stack stack) {
        createStackList();
        stackList.add(stack);
    }

    public void appendStackToList(Stack stack) {
        addStackToList(stack);
    }

    /**
     * Any position outside 0..size-1 appends instead: with 3 stacks, position 5 or -1 adds the
     * stack at index 3.
     */
    public void insertStackIntoList(int position, Stack stack) {
        createStackList();

        if (stackList != null) {
            if (position >= 0 && position < stackList.size()) {
                stackList.add(position, stack);
            } else {
                stackList.add(stack);
            }
        }
    }

    /**
     * Returns null for any position outside the list instead of throwing.
     */
    public Stack getStackAtPosition(int position) {
        createStackList();
        Stack stack = null;

        if (stackList != null && position >= 0 && position < stackList.size()) {
            stack = stackList.get(position);
        }

        return stack;
    }

    public Stack getStackGivenLandscapePosition(int landscapePosition) {
        return getStackGivenLandscapePosition(landscapePosition, false);
    }

    /**
     * Returns the first stack in list order whose landscape position matches. With
     * leftSidePageOnly it passes over matches whose isLeftPage is false and keeps searching; null
     * when nothing qualifies.
     */
    public Stack getStackGivenLandscapePosition(int landscapePosition, boolean leftSidePageOnly) {
        createStackList();

        for (Stack stack : stackList) {
            if (stack.landscapePosition() == landscapePosition) {
                if (leftSidePageOnly) {
                    if (stack.isLeftPage()) {
                        return stack;
                    }
                } else {
                    return stack;
                }
            }
        }
        return null;
    }

    /**
     * First stack in list order with that portrait position, or null when none matches.
     */
    public Stack getStackGivenPortraitPosition(int portraitPosition) {
        createStackList();

        for (Stack stack : stackList) {
            if (stack.portraitPosition() == portraitPosition) {
                return stack;
            }
        }
        return null;
    }

    /**
     * Out-of-range positions are ignored rather than throwing.
     */
    public void removeStackFromList(int position) {
        createStackList();
        if (stackList != null && position >= 0 && position < stackList.size()) {
            stackList.remove(position);
        }
    }

    /**
     * Empties the list but keeps it non-null, so later stack calls don't rebuild it from sections;
     * only a null stackList triggers a rebuild.
     */
    public void clearStackList() {
        if (stackList != null) {
            stackList.clear();
        }
    }

    /**
     * Adds every non-null stack of every non-null section, in section order and then stack order,
     * through addStackToList. It doesn't clear the list first, so it adds to whatever the list
     * already holds.
     */
    public void populateStackList() {
        if (sections != null) {
            int endCount = sections.size();
            for (int index = 0; index < endCount; index++) {
                Section section = getSections().get(index);
                if (section != null) {
                    int secondEndCount = section.getStacks().size();
                    for (int secondIndex = 0; secondIndex < secondEndCount; secondIndex++) {
                        final Stack stack = section.getStacks().get(secondIndex);
                        if (stack != null) {
                            addStackToList(stack);
                        }
                    }
                }
            }
        }
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long id) {
        issueId = id;
    }

    public String getRootDirectory() {
        return rootDirectory;
    }

    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getLastDownloadProgress() {
        return lastDownloadProgress;
    }

    public void setLastDownloadProgress(int lastDownloadProgress) {
        this.lastDownloadProgress = lastDownloadProgress;
    }

    public boolean isFreeIssue() {
        return freeIssue;
    }

    public void setFreeIssue(boolean freeIssue) {
        this.freeIssue = freeIssue;
    }

    public boolean isHiddenIssue() {
        return hiddenIssue;
    }

    public void setHiddenIssue(boolean hiddenIssue) {
        this.hiddenIssue = hiddenIssue;
    }

    public boolean isIssueBought() {
        return issueBought;
    }

    public void setIssueBought(boolean issueBought) {
        this.issueBought = issueBought;
    }

    public String getBillingId() {
        return billingId;
    }

    public void setBillingId(String billingId) {
        this.billingId = billingId;
    }

    public boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public Long getIssuePackageId() {
        return issuePackageId;
    }

    public void setIssuePackageId(Long issuePackageId) {
        this.issuePackageId = issuePackageId;
    }

    public Long getOnSaleDate() {
        return onSaleDate;
    }

    public void setOnSaleDate(Long onSaleDate) {
        this.onSaleDate = onSaleDate;
    }

    public Long getIssueCoverId() {
        return issueCoverId;
    }

    public void setIssueCoverId(Long issueCoverId) {
        this.issueCoverId = issueCoverId;
    }

    public int getLastPageIndex() {
        return lastPageIndex;
    }

    public void setLastPageIndex(int lastPageIndex) {
        this.lastPageIndex = lastPageIndex;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(String priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public boolean isSpecialIssue() {
        return isSpecialIssue;
    }

    public void setIsSpecialIssue(boolean isSpecialIssue) {
        this.isSpecialIssue = isSpecialIssue;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public HashMap<String, String> getCustomInterfaces() {
            return customInterfaces;
        }

    public void setCustomInterfaces(HashMap<String, String> customInterfaces) {
            this.customInterfaces = customInterfaces;
        }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIssuePrice() {
        return issuePrice;
    }

    public void setIssuePrice(String issuePrice) {
        this.issuePrice = issuePrice;
    }

    public void setFileVersion(Long fileVersion) {
        this.fileVersion = fileVersion;
    }

    public boolean isStreamingIssue() {
        return streamingIssue;
    }

    public void setStreamingIssue(boolean streamingIssue) {
        this.streamingIssue = streamingIssue;
    }

    public boolean isPinchzoom() {
        return pinchzoom;
    }

    public void setPinchzoom(boolean pinchzoom) {
        this.pinchzoom = pinchzoom;
    }

    public String getMinClientVersion() {
        return minClientVersion;
    }

    public void setMinClientVersion(String minClientVersion) {
        this.minClientVersion = minClientVersion;
    }

    public boolean isFreeToSubscribers() {
        return freeToSubscribers;
    }

    public void setFreeToSubscribers(boolean freeToSubscribers) {
        this.freeToSubscribers = freeToSubscribers;
    }

    public void setBackgroundColour(String backgroundColour) {
        this.backgroundColour = backgroundColour;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getBackgroundColour() {
            return backgroundColour;
        }

    public boolean hasCreatedImages() {
        return createdImages;
    }

    public void setCreatedImages(boolean createdImages) {
        this.createdImages = createdImages;
    }

    public boolean isDownloadPaused() {
        return downloadPaused;
    }

    public void setDownloadPaused(boolean downloadPaused) {
        this.downloadPaused = downloadPaused;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public boolean isScrubberEnabled() {
        return scrubberEnabled;
    }

    public void setScrubberEnabled(boolean scrubberEnabled) {
        this.scrubberEnabled = scrubberEnabled;
    }

    public boolean isScrollingEnabled () {
        return scrollingEnabled;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public boolean isNavigationEnabled() {
        return navigationEnabled;
    }

    public void setNavigationEnabled(boolean navigationEnabled) {
        this.navigationEnabled = navigationEnabled;
    }

    public boolean isCreatingImages() {
        return creatingImages;
    }

    public void setCreatingImages(boolean creatingImages) {
        this.creatingImages = creatingImages;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rootDirectory);
        dest.writeLong(issueId);
        dest.writeString(billingId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeLong(onSaleDate);
        dest.writeString(issuePrice);
        dest.writeByte((byte) (freeIssue ? 1 : 0));
        dest.writeByte((byte) (hiddenIssue ? 1 : 0));
        dest.writeByte((byte) (streamingIssue ? 1 : 0));
        dest.writeByte((byte) (pinchzoom ? 1 : 0));
        dest.writeByte((byte) (freeToSubscribers ? 1 : 0));
        dest.writeString(minClientVersion);
        dest.writeString(backgroundColour);
        dest.writeInt(orientation);
        dest.writeByte((byte) (issueBought ? 1 : 0));
        dest.writeByte((byte) (processed ? 1 : 0));
        dest.writeLong(lastModified);
        dest.writeByte((byte) (processing ? 1 : 0));
        dest.writeByte((byte) (createdImages ? 1 : 0));
        dest.writeByte((byte) (creatingImages ? 1 : 0));
        dest.writeByte((byte) (downloaded ? 1 : 0));
        dest.writeByte((byte) (downloading ? 1 : 0));
        // -1 stands for null in downloadId, issuePackageId, issueCoverId and fileVersion; the
        // Parcel constructor maps it back to null.
        dest.writeLong(downloadId != null ? downloadId : -1L);
        dest.writeByte((byte) (downloadPaused ? 1 : 0));
        dest.writeLong(issuePackageId != null ? issuePackageId : -1L);
        dest.writeLong(issueCoverId != null ? issueCoverId : -1L);
        dest.writeInt(lastPageIndex);
        // Null price strings are written as empty strings, so after a round trip they come back
        // empty rather than null.
        dest.writeString(priceAmountMicros != null ? priceAmountMicros : "");
        dest.writeString(priceCurrencyCode != null ? priceCurrencyCode : "");
        dest.writeByte((byte) (isSpecialIssue ? 1 : 0));
        // Each Section writes itself; the reading side pairs this with Section.CREATOR.
        dest.writeTypedList(sections);
        dest.writeMap(customInterfaces);
        dest.writeLong(fileVersion != null ? fileVersion : -1L);
        dest.writeByte((byte) (scrubberEnabled ? 1 : 0));
        dest.writeByte((byte) (scrollingEnabled ? 1 : 0));
        dest.writeByte((byte) (navigationEnabled ? 1 : 0));
        // An empty list written here comes back as null on the reading side.
        dest.writeTypedList(stackList);
        // Sent as the JsonObject's text and parsed back when read.
        dest.writeString(manifestJson != null ? manifestJson.toString() : null);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((issueId == null) ? 0 : issueId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        Issue other = (Issue) obj;
        if (issueId == null) {
            if (other.issueId != null)
                return false;
        } else if (!issueId.equals(other.issueId))
            return false;
        return true;
    }

    @Override
    public int compareTo(Issue issue) {
        return getOnSaleDate().compareTo(issue.getOnSaleDate());
    }

    /**
     * True only when sections is non-null and non-empty; manifestJson plays no part in the answer.
     */
    public boolean isManifest() {
        if (sections != null && sections.size() > 0) {
            return true;
        }
        return false;
    }

    public JsonObject getManifestJson() {
        return manifestJson;
    }

    public void setManifestJson(JsonObject manifestJson) {
        this.manifestJson = manifestJson;
    }

}
