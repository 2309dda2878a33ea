/*
 * Applies Play Billing in-app product details to stored products on a background thread, then
 * notifies the helper. A non-zero response code sends only a failure broadcast. Otherwise each SKU
 * that has a stored product gets its price fields rewritten when they differ. The changed SKUs are
 * broadcast if there are any, and the has-prices broadcast always follows.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.util.Log
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlin.concurrent.thread
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper.Companion.TAG
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController

internal class PurchasingAndSubscriptionsHelperInAppPurchaseProductDetailsProcessorClosure (
  private val helper: PurchasingAndSubscriptionsHelper
) : SkuDetailsResponseListener {

  override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?) {

    Log.i(TAG, "Parsing in app purchase product details response...")

    // Database work runs on a new thread, so the helper broadcasts are also sent from that thread.
    thread {
      if (responseCode != 0) {
        Log.e(
          TAG, "- Error getting in-app product details from Google Play: Response code $responseCode"
        )

        helper.broadcastPriceUpdateFailure(responseCode)
        return@thread
      }

      val updated = ArrayList<String>()
      var ignoredCount = 0
      // A null list counts as empty, so nothing is updated and only the has-prices broadcast
      // follows.
      val skuDetailsListValue = skuDetailsList ?: ArrayList()

      Log.i(TAG, "- Google Play billing: ${skuDetailsListValue.size} in-app product details to process")

      skuDetailsListValue.forEach { skuDetails ->
        skuDetails.sku?.let { sku ->
          DatabaseController(helper.databaseService).getProduct(sku = sku)?.let { productToUpdate ->

            if (productToUpdate.priceTag == skuDetails.price &&
              productToUpdate.priceMicros == skuDetails.priceAmountMicros) {
              // Only the tag and micros are compared, so a change in currency or period alone is
              // never written. For example, stored 1990000 micros against incoming 2490000 takes
              // the update branch.
              ignoredCount++

            } else {
              productToUpdate.priceTag = skuDetails.price
              productToUpdate.priceMicros = skuDetails.priceAmountMicros
              productToUpdate.currencyCode = skuDetails.priceCurrencyCode
              productToUpdate.subsPeriodString = skuDetails.subscriptionPeriod
              DatabaseController(helper.databaseService).updateProduct(productToUpdate)

              Log.v(TAG, "-- Updated ${skuDetails.sku} (${skuDetails.price})")

              updated.add(sku)
            }

          } ?: Log.w(TAG, "-- Could not find database record for ${skuDetails.sku}")
        }
      }

      Log.v(TAG, "- Updated ${updated.size} and ignored $ignoredCount")

      if (updated.isNotEmpty()) helper.broadcastPriceUpdate(skuList = updated)
      helper.broadcastHasPrices(p = PurchasableProductType.INAPPPURCHASE)
    }
  }
}
