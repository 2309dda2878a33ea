/*
 * A dialog button listener that passes its stored intent to the activity's updateIssue, which
 * queues the update when online or offers retry and read choices when offline.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.DialogInterface
import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class UpdateIssueConfirmListener(
    private val builder: MaterialAlertDialogBuilder,
    private val storefront: StorefrontActivity,
    private val intent: Intent,
    private val issueId: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        storefront.updateIssue(intent)
    }
}
