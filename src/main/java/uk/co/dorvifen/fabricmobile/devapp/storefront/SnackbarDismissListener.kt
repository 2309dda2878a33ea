/*
 * A view click listener that dismisses the snackbar it was given when its view is tapped.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.view.View
import com.google.android.material.snackbar.Snackbar

internal class SnackbarDismissListener(private val snackbar: Snackbar) : View.OnClickListener {
    override fun onClick(v: View?) {
        snackbar.dismiss()
    }
}
