package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.DialogInterface

/**
 * A dismissal listener that does nothing but dismiss the given dialog.
 */
internal object ShowLowSpaceErrorDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
