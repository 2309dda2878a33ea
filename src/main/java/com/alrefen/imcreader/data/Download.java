/*
 * Record of one file: its remote path and timestamp, the local path and the timestamp it was saved
 * at, its size as text, and whether it should be fetched at all. DownloadDao compares these fields
 * to decide what is still missing.
 */
package com.alrefen.imcreader.data;

public class Download {

    public static final String JSON_FILE_FILEPATH = "filepath";
    public static final String JSON_FILE_TIMESTAMP = "timestamp";
    public static final String JSON_FILE_FILESIZE = "filesize";

    private Long downloadId;
    /**
     * DownloadDao counts a wanted file as missing while downloadedTimestamp differs from this
     * value. A download is current only once the two are equal, for example both 200.
     */
    private Long urlTimestamp;
    private String urlPath;
    /**
     * A null value here marks the file as never saved, so DownloadDao reports it as missing.
     */
    private String downloadedPath;
    private Long downloadedTimestamp;
    private String downloadSize;
    /**
     * When this is false, DownloadDao never reports the file as missing, whatever its paths or
     * timestamps.
     */
    private boolean toDownload;


    public Long getDownloadId() {
        return downloadId;
    }

    public String getDownloadSize() {
        return downloadSize;
    }

    public String getDownloadedPath() {
        return downloadedPath;
    }

    public Long getDownloadedTimestamp() {
        return downloadedTimestamp;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public Long getUrlTimestamp() {
        return urlTimestamp;
    }

    public boolean isToDownload() {
        return toDownload;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloadSize(String downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setDownloadedPath(String downloadedPath) {
        this.downloadedPath = downloadedPath;
    }

    public void setDownloadedTimestamp(Long downloadedTimestamp) {
        this.downloadedTimestamp = downloadedTimestamp;
    }

    public void setToDownload(boolean toDownload) {
        this.toDownload = toDownload;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public void setUrlTimestamp(Long urlTimestamp) {
        this.urlTimestamp = urlTimestamp;
    }
}
