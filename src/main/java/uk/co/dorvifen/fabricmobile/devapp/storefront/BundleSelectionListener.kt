package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.DialogInterface
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle

/**
 * A listener that will show a bundle interface for the item selected in the dialog.
 *
 * It requires a list of [IssueBundle] objects, which is the list to choose from, and the [storefront]
 * which will be the activity used to show the interface.
 */
internal class BundleSelectionListener(
    private val items: List<*>,
    private val storefront: StorefrontActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val bundle = items[which] as IssueBundle
        storefront.showBundleDialog(bundle)
    }
}
