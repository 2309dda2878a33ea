package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.DialogInterface

/**
 * A dismissal listener that simply runs `dismiss()` on the passed dialog.
 */
internal object CleartextBugDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
