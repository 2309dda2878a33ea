/*
 * Storage contract for issues: listing them with a hidden-issue flag, saving one, and fetching one
 * by id or the latest.
 */
package com.alrefen.imcreader.data;

import java.util.List;

public interface IssueDao {

    List<Issue> getAllIssues(boolean showHidden);

    void saveIssueToDB(Issue issue);

    Issue getIssue(Long issueID);

    Issue getLatestIssue();
}
