/*
 * Checks that FabricEventLogger passes screen views, actions, issue views, purchases and events to
 * each tracker it feeds, and keeps Urban Airship tags in step with purchases. Tracker calls are
 * checked through the log lines each writes under its own tag, read back with ShadowLog. SDK
 * events are awaited from the server that FabricMobileBackendTest starts once per class. The
 * logger comes from the FabricMobileBackend singleton, so state such as the last screen name
 * carries from one call to the next.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.analytics

import android.os.Bundle
import com.urbanairship.UAirship
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.services.web.FabricMobileBackend
import uk.co.dorvifen.fabricmobile.devapp.services.web.FabricMobileBackendTest

@RunWith(RobolectricTestRunner::class)
class FabricEventLoggerTest {
    companion object {
        @JvmStatic @BeforeClass fun startSdkServer() = FabricMobileBackendTest.startSdkServer()

        @JvmStatic @AfterClass fun stopSdkServer() = FabricMobileBackendTest.stopSdkServer()
    }

    /**
     * Taken when each test instance is built, which is after the class-level server start.
     */
    private val logger = FabricMobileBackend.getInstance()!!.eventLogger!!

    /**
     * Only the last line under the tag is read, so each check must follow right after the call it
     * tests.
     */
    private fun lastLog(tag: String) = ShadowLog.getLogsForTag(tag).last().msg

    @Test
    fun screenViewsAndActionsReachTheTrackers() {
        logger.logScreenView("Storefront")
        assertEquals("hit {&cd=Storefront, &t=screenview, &tid=UA-00000000-1}", lastLog("GAv4"))
        // track("screen") is called before awaiting the SDK's screen event, whose title is
        // expected to be the screen just logged.
        FabricMobileBackend.getInstance()!!.welredor!!.eventTracker().track("screen")
        assertEquals("Storefront", FabricMobileBackendTest.awaitSdkEvent("screen")["title"])
        assertEquals("event view_item {content_type=screen, item_name=Storefront}", lastLog("FirebaseAnalytics"))

        logger.logAction("Component - Hamburger menu", "Shown", "drawer", mapOf(1 to "Free"), 3L)
        // The action hit still carries &cd=Storefront from the screen view. Custom dimension 1
        // becomes &cd1 and the value 3 becomes &ev.
        assertEquals("hit {&cd=Storefront, &cd1=Free, &ea=Shown, &ec=Component - Hamburger menu, &el=drawer, &ev=3, &t=event, &tid=UA-00000000-1}",
            lastLog("GAv4"))
    }

    @Test
    fun issueViewReachesTheSdk() {
        val issue = Issue("issue-1", 1500000000L).apply { legacyIssueId = "4711" }
        val contents = ContentObject("co-1", null, null, "March 2024", null, AccessLevel.FREE, VisibilityLevel.EVERYBODY, 0, null, ContentObjectType.ISSUE)
        logger.logIssueView(contents, issue)
        val pageView = FabricMobileBackendTest.awaitSdkEvent("Pageview")
        assertEquals("March 2024", pageView["title"])
        // The description is issue_ plus the legacy id 4711, not the issue id, and the type is
        // pdf.
        assertEquals(mapOf("article" to mapOf("id" to "co-1", "description" to "issue_4711", "type" to "pdf")), pageView["properties"])
        assertEquals("event view_item {content_type=issue, item_id=co-1}", lastLog("FirebaseAnalytics"))
    }

    @Test
    fun purchaseIsTrackedWithItsPrice() {
        val product = PurchasableProduct("com.dorvifen.bbchistorymag.issue1", PurchasableProductType.INAPPPURCHASE)
            .apply { priceMicros = 4990000; currencyCode = "GBP" }
        logger.trackPurchase(product)
        // 4990000 micros become a revenue of 4.99, and an INAPPPURCHASE product is sent as Single
        // Issue.
        assertEquals("event af_purchase {af_content_id=com.dorvifen.bbchistorymag.issue1, af_content_type=Single Issue, " +
            "af_currency=GBP, af_revenue=4.99}", lastLog("AppsFlyer"))
        assertEquals("purchase 4.99 GBP {fb_content_id=com.dorvifen.bbchistorymag.issue1, fb_content_type=Single Issue}",
            lastLog("FacebookAppEvents"))
    }

    @Test
    fun eventsLeaveOutEmptyValuesForAppsFlyer() {
        logger.logEvent("Share", Bundle().apply { putString("issue", "4711"); putString("page", null) })
        // The null page value is left out for AppsFlyer; Facebook's line is only checked for its
        // start.
        assertEquals("event Share {issue=4711}", lastLog("AppsFlyer"))
        assertTrue(lastLog("FacebookAppEvents").startsWith("event Share {"))
    }

    @Test
    fun airshipTagsFollowPurchasesAndSubscription() {
        val pushManager = UAirship.shared().pushManager
        // Starts from a subscriber's tags plus one unrelated tag, to see which tags are replaced.
        pushManager.tags = setOf("4_Subscription", "4_1_com.dorvifen.bbchistorymag.monthly", "newsletter")
        val bundle = PurchasableProduct("com.dorvifen.bbchistorymag.allbackissues", PurchasableProductType.INAPPPURCHASE)
        val single = PurchasableProduct("com.dorvifen.bbchistorymag.issue1", PurchasableProductType.INAPPPURCHASE)
        val monthly = PurchasableProduct("com.dorvifen.bbchistorymag.monthly", PurchasableProductType.SUBSCRIPTION)
        val subs = listOf(monthly.productSku)

        // With false passed, the two subscription tags go and newsletter stays. The
        // all-back-issues SKU gets a 4_1_ tag, and the single issue gets the two 2_ tags.
        logger.updateUrbanAirshipTags(listOf(bundle, single).map { PurchasedProduct(it, 1L, PurchasedProduct.Seller.GOOGLE_PLAY) }, false, subs)
        assertEquals(setOf("newsletter", "4_1_com.dorvifen.bbchistorymag.allbackissues", "2_Purchase_single_issue",
            "2_1_Single_com.dorvifen.bbchistorymag.issue1"), pushManager.tags)

        logger.updateUrbanAirshipTags(listOf(PurchasedProduct(monthly, 1L, PurchasedProduct.Seller.GOOGLE_PLAY)), true, subs)
        // After the call with true, the subscription tags are back and the single-issue tag from
        // the earlier call remains; containsAll allows other tags too.
        assertTrue(pushManager.tags.containsAll(setOf("4_Subscription", "4_1_com.dorvifen.bbchistorymag.monthly", "2_Purchase_single_issue")))
    }
}
