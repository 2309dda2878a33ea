/*
 * Callback contract for taps and long presses on a view at a position.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.view.View

interface OnRecyclerEventListener {
    fun onClick(v: View, p: Int)
    fun onLongClick(v: View, p: Int): Boolean
}
