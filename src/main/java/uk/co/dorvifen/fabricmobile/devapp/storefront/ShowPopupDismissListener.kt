package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.DialogInterface

/**
 * A dismissal listener that simply calls `dismiss()` on the given dialog.
 */
internal object ShowPopupDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
