/*
 * Stateless singleton click listener; onClick returns without reading the clicked view.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside

import android.view.View

internal object SeeInsideActivitySetupButtonsClosure15 : View.OnClickListener {
    override fun onClick(view: View?) {
    }
}
