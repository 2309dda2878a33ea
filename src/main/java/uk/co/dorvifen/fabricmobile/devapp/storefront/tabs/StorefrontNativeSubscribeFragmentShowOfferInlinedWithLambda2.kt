/*
 * Handles a tap on the secondary offer's subscribe button: it logs the same analytics action with
 * the button's label, then broadcasts "purchaseSubscription" locally with the secondary product's
 * SKU as "sku".
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.content.Intent
import android.view.View
import android.widget.Button

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger

internal class StorefrontNativeSubscribeFragmentShowOfferInlinedWithLambda2(
    private val button: Button,
    private val secondaryProduct: PurchasableProduct
) : View.OnClickListener {

    override fun onClick(v: View) {
        FabricEventLogger.getInstance(button.context!!).logAction("Component - Subscribe", "Button tapped", button.text.toString())
        LocalBroadcastManager.getInstance(button.context!!).sendBroadcast(
            Intent("purchaseSubscription").apply {
                // The intent matches the primary-offer listener's except for this SKU, which is
                // the only part that tells the two taps apart.
                putExtra("sku", secondaryProduct.productSku)
            }
        )
    }
}
