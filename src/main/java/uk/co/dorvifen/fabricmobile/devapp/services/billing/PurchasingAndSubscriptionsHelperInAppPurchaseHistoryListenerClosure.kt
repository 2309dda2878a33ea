/*
 * Logs the result of an in-app purchase history query. A response code of 0 logs the number of
 * purchases, and any other code is logged as an error. Nothing is stored or broadcast.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.util.Log
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper.Companion.TAG

internal object PurchasingAndSubscriptionsHelperInAppPurchaseHistoryListenerClosure : PurchaseHistoryResponseListener {

  override fun onPurchaseHistoryResponse(responseCode: Int, purchases: MutableList<Purchase>?) {

    Log.i(TAG, "Parsing in app purchase history response...")

    if (responseCode == 0) {
      // A null purchase list logs as "null", not 0.
      Log.d(TAG, "- Historic single purchases: ${purchases?.size}")
    } else {
      Log.e(TAG, "- Historic single purchases query response was $responseCode")
    }
  }
}
