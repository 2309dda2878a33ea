/*
 * A dialog button listener whose only action is to dismiss the tapped dialog.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.DialogInterface

internal object OpenSubsOnlySecondDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
