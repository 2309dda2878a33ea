/*
 * Storage contract for IssueScreenshot records: saving one or a batch for an issue, looking one up
 * by file id and image delta, and listing or deleting all of an issue's screenshots.
 */
package com.alrefen.imcreader.data;

import java.util.List;

public interface IssueScreenshotsDao {

    void saveIssueScreenshotToDB(IssueScreenshot issueScreenshot);

    void saveIssueScreenshotsToDB(List<IssueScreenshot> issueScreenshots, Long issueID);

    IssueScreenshot getIssueScreenshot(Long fileId, int imageDelta);

    List getAllIssueScreenshots(Long issueId);

    void deleteIssueScreenshotsForIssue(Long issueId);

}
