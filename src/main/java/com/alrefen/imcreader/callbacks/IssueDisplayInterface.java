/*
 * Display callback for issue downloads, reporting progress (by issue id or by Issue) and sending
 * pause, error, reset and refresh notices.
 */
package com.alrefen.imcreader.callbacks;

import com.alrefen.imcreader.data.Issue;

public interface IssueDisplayInterface {

    void updateProgress(long issueId, int progress);
    void updateProgress(Issue issue, int progress);
    void errorMessageToast();
    void pausedProgress(long issueId);
    void updateDisplayForIssue(Issue issue);
    void resetDownload();
    void downloadError(long issueId);

}
