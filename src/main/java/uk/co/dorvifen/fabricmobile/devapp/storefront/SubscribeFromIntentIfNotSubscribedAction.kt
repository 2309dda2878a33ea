/*
 * Runs a subscription purchase as a no-argument function after two guards, checked in order: an
 * active subscriber gets an "already subscribed" snackbar, and an offline device gets the
 * no-connection popup. Only when both pass does it read the "sku" extra and ask the activity's
 * purchaser helper to buy that subscription. purchaseSubscriptionAction builds one for
 * handleIntent's "purchaseSubscription" route.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import uk.co.dorvifen.fabricmobile.devapp.Broadcasts
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import kotlin.jvm.internal.Ref

internal class SubscribeFromIntentIfNotSubscribedAction(
    private val broadcasts: Broadcasts,
    private val storefront: StorefrontActivity,
    private val intent: Intent,
    private val hasHandledIntent: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    private fun perform() {
        // The subscription check comes first, so a subscriber never sees the connectivity popup.
        if (storefront.isActivelySubscribed) {
            storefront.showSnackbar(storefront.getString(R.string.purchase_sub_already_subscribed))
            return
        }

        val context = storefront.applicationContext
        if (!ConnectivityChecker.isConnected(context)) {
            storefront.showPopup(
                storefront.getString(R.string.no_internet_connection),
                storefront.getString(R.string.no_internet_connection_buy_subscription_reason),
                "OK"
            )
            return
        }

        // With no "sku" extra, nothing is bought and no message is shown.
        intent.getStringExtra("sku")
            ?.also { sku ->
                storefront.purchaserHelper.buySubscription(
                    storefront,
                    sku
                )
            }
    }
}

/**
 * The subscription purchase handleIntent runs once prices are loaded.
 */
internal fun purchaseSubscriptionAction(broadcasts: Broadcasts, storefront: StorefrontActivity, intent: Intent, setHandled: (Boolean) -> Unit): () -> Unit =
    SubscribeFromIntentIfNotSubscribedAction(broadcasts, storefront, intent, Ref.BooleanRef())
