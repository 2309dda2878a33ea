/*
 * Records which issue a package id belongs to, plus its local path and download path. All four
 * values are set once in the constructor, and the class has no setters.
 */
package com.alrefen.imcreader.data;

public class PagePackage {
    private Long packageId;
    private Long issueId;
    private String localPath;
    private String downloadPath;

    public PagePackage(Long PackageId, Long IssueId, String LocalPath, String DownloadPath){
        this.packageId = PackageId;
        this.issueId = IssueId;
        this.localPath = LocalPath;
        this.downloadPath = DownloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public Long getPackageId() {
        return packageId;
    }
}
