/*
 * Plain record linking a screenshot id to an issue id, a file id and an integer image delta, with
 * JSON_ISSUE_SCREENSHOTS as a key name. It has only getters and setters; the three Long fields
 * start null and the delta starts at 0.
 */
package com.alrefen.imcreader.data;

public class IssueScreenshot {
    public static final String JSON_ISSUE_SCREENSHOTS = "issuescreenshots";
    private Long fileId;

    private int imageDelta;

    private Long issueID;

    private Long screenshotID;

    public Long getFileId() {
        return fileId;
    }

    public int getImageDelta() {
        return imageDelta;
    }

    public Long getIssueID() {
        return issueID;
    }

    public Long getScreenshotID() {
        return screenshotID;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public void setImageDelta(int imageDelta) {
        this.imageDelta = imageDelta;
    }

    public void setIssueID(Long issueID) {
        this.issueID = issueID;
    }

    public void setScreenshotID(Long screenshotID) {
        this.screenshotID = screenshotID;
    }
}
