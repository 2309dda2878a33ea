/*
 * Holds an issue's download progress as a count out of a total, reported as a floored whole
 * percentage.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

class CurrentIssueProgressDetails(
    var issueId: String,
    var progress: Int,
    var total: Int
) {

    fun getProgressPercentage(): Int {
        return Math.floor((100.0 / total) * progress).toInt()
    }

}
