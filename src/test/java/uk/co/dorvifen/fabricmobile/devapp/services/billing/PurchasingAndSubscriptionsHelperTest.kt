/*
 * Drives PurchasingAndSubscriptionsHelper against the billing client and backend prepared by
 * BillingTestSupport. setUp stores a catalogue of in-app and subscription products under one SKU
 * prefix. It also stores a run of issues whose publish dates, in seconds, are spaced so that each
 * test's expected ownership can be traced. Tests start recording local broadcasts before creating
 * the helper, since constructing it starts loading prices and restoring purchases. Results are
 * then read back from the database or from the recorded intents.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.billing

import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.context
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.database
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.givePurchase
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.recordBroadcasts
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class PurchasingAndSubscriptionsHelperTest {

    /**
     * Every SKU in these tests is this prefix plus a short suffix such as issue1002 or annual.
     */
    private val sku = "com.dorvifen.bbchistorymag."

    @Before
    fun setUp() {
        BillingTestSupport.setUp()
        // Six in-app products and two subscriptions are stored; issue1006 has no product entry
        // here.
        listOf("issue1002", "issue1003", "issue1004", "issue1005", "allspecials", "prev12months")
            .forEach { database().addProduct(PurchasableProduct(sku + it, PurchasableProductType.INAPPPURCHASE)) }
        listOf("annual", "monthly")
            .forEach { database().addProduct(PurchasableProduct(sku + it, PurchasableProductType.SUBSCRIPTION)) }
        // Publish dates in seconds
        addIssue("1002", 1_000_000, "issue1002")
        // Issues are inserted out of publish order. 1005 is the only special, and it falls between
        // 1003 and 1004.
        addIssue("1003", 2_000_000, "issue1003")
        addIssue("1005", 2_500_000, "issue1005", special = true)
        addIssue("1004", 3_000_000, "issue1004")
        addIssue("1006", 4_000_000, "issue1006")
    }

    private fun addIssue(id: String, publishDate: Long, skuEnd: String, special: Boolean = false) {
        // productSku links each issue to the product with the matching suffix, and special puts it
        // in the set reached by the allspecials bundle.
        database().addIssue(Issue(id, publishDate).apply { productSku = sku + skuEnd; this.special = special })
    }

    /**
     * Returns the ids of the issues the database currently marks owned.
     */
    private fun owned() = database().getIssues(owned = true).map { it.id }.toSet()

    @Test
    fun pricesLoadIntoTheProductsAndOnPricesIsBroadcast() {
        // Recording starts before the helper exists, so broadcasts sent during construction are
        // not missed.
        val onPrices = recordBroadcasts("onPrices")
        PurchasingAndSubscriptionsHelper(context)
        // One onPrices broadcast is expected per product type, told apart by the onPricesType
        // extra.
        waitFor("onPrices for both product types") { onPrices.size == 2 }

        assertEquals(setOf("INAPPPURCHASE", "SUBSCRIPTION"), onPrices.map { it.getStringExtra("onPricesType") }.toSet())
        val issue = database().getProduct(sku + "issue1002")!!
        assertEquals("£4.99", issue.priceTag)
        // Prices are held in micros, millionths of the currency unit, so £4.99 is 4,990,000.
        assertEquals(4990000L, issue.priceMicros)
        val annual = database().getProduct(sku + "annual")!!
        assertEquals("£39.99", annual.priceTag)
        assertEquals("P1Y", annual.subsPeriodString)
        // 29,990,000 micros is an introductory price of £29.99, below the £39.99 regular price.
        // P1Y and P2W are ISO 8601 durations of one year and two weeks.
        assertEquals(29990000L, annual.introductoryPriceMicros)
        assertEquals("P2W", annual.freeTrialPeriod)
    }

    @Test
    fun buyingStartsAFlowForTheRightSkuAndTypeAndTheUnpaidAnswerOwnsNothing() {
        // The three actions cover the flow result, the user message and any error popup.
        val events = recordBroadcasts("onPurchaseFlowEvent", "showSnackbar", "genericPopup")
        val helper = PurchasingAndSubscriptionsHelper(context)
        // The buy methods need a live activity to launch a billing flow from.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        // An issue is bought by its issue id, while a bundle or a subscription is bought by its
        // full SKU.
        helper.buyIssue(activity, "1003")
        helper.buyBundle(activity, sku + "allspecials")
        helper.buySubscription(activity, sku + "annual")
        // The test waits for all three results, since flows finish asynchronously.
        waitFor("three purchase flows") { events.count { it.action == "onPurchaseFlowEvent" } == 3 }

        // The stand-in knows each SKU under its type, so every flow ends as cancelled by the user
        assertEquals(List(3) { BillingClient.BillingResponse.USER_CANCELED },
            events.filter { it.action == "onPurchaseFlowEvent" }.map { it.getIntExtra("billingFlowResponseInt", -9) })
        // Each cancelled flow produces one snackbar and no generic popup.
        assertEquals(3, events.count { it.action == "showSnackbar" })
        assertFalse(events.any { it.action == "genericPopup" })
        // A flow that ends unpaid must not mark any issue owned.
        assertTrue(owned().isEmpty())
    }

    @Test
    fun restoreMarksTheIssuesOfTheGivenPurchasesOwned() {
        // Purchases are given before the helper is built, so restoring them happens during
        // construction. The subscriptionModified broadcast is taken as the point where restoring
        // has finished.
        val subscription = recordBroadcasts("subscriptionModified")
        // Purchase times are in milliseconds. The annual purchase at 3,500,000,000 ms is 3,500,000
        // s on the issues' scale.
        givePurchase(sku + "issue1002", 1_500_000_000L)
        givePurchase(sku + "annual", 3_500_000_000L)
        givePurchase(sku + "allspecials", 5_000_000_000L)

        PurchasingAndSubscriptionsHelper(context)
        waitFor("subscriptionModified") { subscription.isNotEmpty() }

        assertTrue(subscription[0].getBooleanExtra("isActiveSubscriber", false))
        // subscriberSince is the subscription purchase time in seconds: 3,500,000,000 / 1000 =
        // 3,500,000.
        assertEquals(3_500_000L, subscription[0].getLongExtra("subscriberSince", 0))
        // 1002 bought singly; 1004 the latest before the subscription began, 1006 after; 1005 the special in the bundle
        assertEquals(setOf("1002", "1004", "1005", "1006"), owned())
        // After restore, the stored purchase timestamp is also in seconds, not the milliseconds it
        // was given in.
        assertEquals(3_500_000L, database().getPurchases().first { it.purchasableProduct.productSku == sku + "annual" }.purchaseTimestamp)
    }

    @Test
    fun theLastYearsIssuesBundleOffersTheIssuesOfTheYearUpToNow() {
        // Publish dates are in seconds, so now is taken in seconds and a day is 86,400 s.
        val now = System.currentTimeMillis() / 1000
        addIssue("2001", now - 400 * 86400, "issue2001")
        addIssue("2002", now - 100 * 86400, "issue2002")
        // The issues 400 days back and 30 days ahead bracket the one from 100 days back.
        addIssue("2003", now + 30 * 86400, "issue2003")
        val helper = PurchasingAndSubscriptionsHelper(context)

        // Only the issue within the past year that is not in the future is offered. The setUp
        // issues, with publish dates of a few million seconds, are far older than a year.
        assertEquals(listOf("2002"), helper.getIssuesForBundleOffer(IssueBundle.BIB).map { it.id })
    }
}
