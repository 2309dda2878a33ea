/*
 * Reads the "specialSubscriptionAlias" extra from the stored intent and passes it to the
 * activity's unlockSpecialSubscription, which does the app, product and connectivity checks; a
 * missing extra does nothing. specialSubscriptionPopupAction builds one for handleIntent's
 * "specialSubscriptionPopup" route.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import uk.co.dorvifen.fabricmobile.devapp.Broadcasts
import kotlin.jvm.internal.Ref

internal class UnlockSpecialSubscriptionAction(
    private val broadcasts: Broadcasts,
    private val storefront: StorefrontActivity,
    private val intent: Intent,
    private val hasHandledIntent: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    private fun perform() {
        intent.getStringExtra("specialSubscriptionAlias")?.also { specialSubscriptionAlias ->
            storefront.unlockSpecialSubscription(specialSubscriptionAlias)
        }
    }
}

/**
 * The special subscription unlock handleIntent runs once prices are loaded.
 */
internal fun specialSubscriptionPopupAction(broadcasts: Broadcasts, storefront: StorefrontActivity, intent: Intent, setHandled: (Boolean) -> Unit): () -> Unit =
    UnlockSpecialSubscriptionAction(broadcasts, storefront, intent, Ref.BooleanRef())
