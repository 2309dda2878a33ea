/*
 * Exercises the billing entitlement services end to end against a local HTTP backend reached
 * through BillingTestSupport, which is reset before each test. One test seeds a subscription
 * product and a store purchase, lets PurchasingAndSubscriptionsHelper register them, and checks
 * what the server recorded. The others drive DSBUtilities logins and FlexHelper lookups.
 * Asynchronous results are polled with waitFor, and blocking network calls are wrapped in
 * offMainThread.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.billing

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.context
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.database
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.http
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.offMainThread
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class EntitlementServicesTest {

    @Before
    fun setUp() = BillingTestSupport.setUp()

    /**
     * Reads the server's record of registered users and purchases. http returns a pair whose
     * second element is the response body, parsed here as JSON.
     */
    private fun ifsRegistrations() = JSONObject(http("GET", "/ifs/registrations").second)

    @Test
    fun ifsSyncRegistersAnAnonymousUserAndItsSubscription() {
        val sku = "com.dorvifen.bbchistorymag.monthly"
        database().addProduct(PurchasableProduct(sku, PurchasableProductType.SUBSCRIPTION))
        BillingTestSupport.givePurchase(sku, 1_780_000_000_000L)

        PurchasingAndSubscriptionsHelper(context)
        // Constructing the helper is what starts the sync. The test waits until some stored
        // purchase carries an IFS id, which is the sign that registration has finished.
        waitFor("the purchase to be registered with IFS") { database().getPurchases().any { it.ifsId != null } }

        // The anonymous user id is kept in the PreferredIfsId preference. The same id must appear
        // on the stored purchase, in the server's users list and on the registered purchase.
        val userId = database().getStringPreference("PreferredIfsId")!!
        val purchase = database().getPurchases().first()
        assertEquals(userId, purchase.ifsId)
        val registrations = ifsRegistrations()
        assertTrue(registrations.getJSONArray("users").toString().contains("\"$userId\""))
        // single() fails if the purchase token was registered zero times or more than once, so
        // duplicate registrations are caught too.
        val registered = (0 until registrations.getJSONArray("purchases").length())
            .map { registrations.getJSONArray("purchases").getJSONObject(it) }
            .single { it.getString("PurchaseToken") == purchase.purchaseToken }
        assertEquals(userId, registered.getString("UserId"))
        assertEquals(sku, registered.getString("ProductId"))
        assertEquals(1066, registered.getInt("MagazineId"))
        // The purchase was given as a millisecond timestamp, and only a prefix of the formatted
        // date is compared.
        assertTrue(registered.getString("PurchaseDate").startsWith("2026/05/2"))
    }

    @Test
    fun dsbLogInWithAListedAndAnUnknownUser() {
        // Failures come first: an unlisted B2B account gets 401 and a wrong password gets 990, and
        // neither leaves credentials stored.
        assertEquals(401, offMainThread { DSBUtilities.loginToB2BService(context, "HM99999999") })
        assertEquals(990, offMainThread { DSBUtilities.login(context, "reader@example.com", "wrong") })
        assertFalse(DSBUtilities.hasDsbCredentials())

        assertEquals(200, offMainThread { DSBUtilities.loginToB2BService(context, "HM00000042") })
        assertEquals("HM00000042", DSBUtilities.getDsbCredentials()?.username)
        // Credentials are cleared between the two successful logins, so the second username check
        // can pass only if the email login stored its own.
        DSBUtilities.clearDsbCredentials()
        assertEquals(200, offMainThread { DSBUtilities.login(context, "reader@example.com", "history-1066") })
        assertEquals("reader@example.com", DSBUtilities.getDsbCredentials()?.username)
    }

    @Test
    fun theFlexIdIsAbsentUntilIfsHoldsOneForTheUser() {
        // FlexHelper looks up the Flex id for the user held in PreferredIfsId, so that preference
        // is set before the first call.
        database().setStringPreference("PreferredIfsId", "flex-test-user")
        val flexHelper = FlexHelper()
        // While the server holds no Flex id for this user, getFlexId returns null and hasFlexId
        // reports false.
        assertNull(offMainThread { flexHelper.getFlexId(context) })
        assertFalse(flexHelper.hasFlexId(context))

        // The test's part: IFS gives the user a Flex id (the stand-in grants no subscriptions)
        http("PUT", "/ifs/api/Flex/GetFlexIdForUser/flex-test-user", "F0001234")
        // The same helper instance returns the id once the server holds it, so the earlier null
        // result was not kept.
        assertEquals("F0001234", offMainThread { flexHelper.getFlexId(context) })
        assertTrue(flexHelper.hasFlexId(context))
    }
}
