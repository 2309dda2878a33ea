/*
 * Runs a subscription purchase as a no-argument function. When online, it reads the "sku" extra
 * from the stored intent and passes it to the activity's purchaser helper as a subscription
 * purchase; when offline, it shows the no-connection popup. Unlike
 * SubscribeFromIntentIfNotSubscribedAction, it does not check whether the user already subscribes.
 * purchasePromoAction builds one for handleIntent's "purchasePromo" route.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import uk.co.dorvifen.fabricmobile.devapp.Broadcasts
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import kotlin.jvm.internal.Ref

internal class SubscribeFromIntentAction(
    private val broadcasts: Broadcasts,
    private val storefront: StorefrontActivity,
    private val intent: Intent,
    private val hasHandledIntent: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    private fun perform() {
        when (ConnectivityChecker.isConnected(storefront.applicationContext)) {
            false -> storefront.showPopup(
                storefront.getString(R.string.no_internet_connection),
                storefront.getString(R.string.no_internet_connection_buy_bundle_reason),
                "OK"
            )
            // A missing "sku" extra makes this branch do nothing.
            true -> intent.getStringExtra("sku")
                ?.also { sku ->
                    storefront.purchaserHelper.buySubscription(storefront, sku)
                }
        }
    }
}

/**
 * The promotional (third-party offer) subscription purchase handleIntent runs once prices are loaded.
 */
internal fun purchasePromoAction(broadcasts: Broadcasts, storefront: StorefrontActivity, intent: Intent, setHandled: (Boolean) -> Unit): () -> Unit =
    SubscribeFromIntentAction(broadcasts, storefront, intent, Ref.BooleanRef())
