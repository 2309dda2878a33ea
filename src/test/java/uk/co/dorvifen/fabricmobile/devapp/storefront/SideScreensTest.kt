/*
 * Drives each side screen of the storefront through Robolectric, starting it with the extras the
 * storefront passes and then checking its views, the activities it starts and the broadcasts it
 * sends. A SdkServer on port 8766 lives for the whole class. BillingTestSupport.setUp runs before
 * each test, and the same object supplies the database, context, broadcast recorder, HTTP helper
 * and waitFor polling. storeIssue seeds issues and start builds an activity. Tests lay out
 * RecyclerViews by hand at a fixed size so their rows exist to click. They confirm dialogs through
 * the positive button and wait for asynchronous results with waitFor.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.app.Activity
import android.app.AlertDialog as PlatformAlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import standin.sdk.SdkServer
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.context
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport.waitFor
import uk.co.dorvifen.fabricmobile.devapp.services.billing.DSBUtilities
import uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside.SeeInsideActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside.SeeInsideFullscreenActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.DownloadedIssuesActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.LogInActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.ManageAccountActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.SubscriberOnlyContentActivity
import java.io.File

/** The storefront's side screens, each started with the extras the storefront gives it. */
@RunWith(RobolectricTestRunner::class)
class SideScreensTest {

    companion object {
        private lateinit var sdk: SdkServer

        @BeforeClass @JvmStatic
        fun startSdk() {
            sdk = SdkServer(8766)
        }

        @AfterClass @JvmStatic
        fun stopSdk() {
            sdk.close()
        }
    }

    private val db = BillingTestSupport.database()

    @Before
    fun setUp() = BillingTestSupport.setUp()

    /**
     * Incremented before each stored content object, so the first issue a test stores gets 1, the
     * next gets 2, and no two share a value.
     */
    private var order = 0

    /** Stores an issue and its content object; ownership is only written by updateIssue. */
    private fun storeIssue(id: String, setup: Issue.() -> Unit): Issue {
        db.addContentObject(ContentObject(id, null, null, "Issue $id", null, AccessLevel.FREE,
            VisibilityLevel.EVERYBODY, ++order, null, ContentObjectType.ISSUE))
        // The setup block runs before either write, so both addIssue and the following updateIssue
        // see the fields it set.
        return Issue(id, 100L).apply(setup).also { db.addIssue(it); db.updateIssue(it) }
    }

    /**
     * Points the intent at T before building, so callers pass only extras. setup() takes the
     * activity through create, start, resume and visible.
     */
    private inline fun <reified T : Activity> start(intent: Intent = Intent()): T =
        Robolectric.buildActivity(T::class.java, intent.setClass(context, T::class.java)).setup().get()

    /**
     * Depth-first search that returns the first ImageView in child order, the root included, or
     * null when the tree has none.
     */
    private fun firstImage(view: View): ImageView? = when (view) {
        is ImageView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstImage(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Clicks the positive button of the most recently shown dialog, for both AppCompat and
     * platform alert dialogs. Any other dialog type, or no dialog at all, is left untouched.
     */
    private fun confirmLatestDialog() {
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            is PlatformAlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    @Test
    fun seeInsideShowsThePreviewsAndTheOpenButtonAndTheFullScreenPagesThem() {
        // Owned and downloaded, so the bottom button should read Open. The two screenshot URLs
        // become the two gallery items.
        storeIssue("7") {
            owned = true; downloadStatus = Issue.DownloadStatus.DOWNLOADED
            screenshotUrls = listOf("http://127.0.0.1:8765/a.png", "http://127.0.0.1:8765/b.png")
        }
        // Collects openIssue broadcasts from here on. The click sends its broadcast
        // asynchronously, so the test reads the list only after waitFor.
        val sent = BillingTestSupport.recordBroadcasts("openIssue")
        val activity = start<SeeInsideActivity>(Intent().putExtra("issueId", "7").putExtra("isSubscriber", false))
        assertEquals("Issue 7", activity.findViewById<TextView>(R.id.tv_see_inside_title).text.toString())
        val gallery = activity.findViewById<RecyclerView>(R.id.rv_see_inside_gallery)
        assertEquals(2, gallery.adapter!!.itemCount)
        val bottom = activity.findViewById<Button>(R.id.btn_see_inside_bottom)
        assertEquals(activity.getString(R.string.see_inside_action_button_open), bottom.text.toString())
        bottom.performClick()
        waitFor("openIssue") { sent.isNotEmpty() }
        assertEquals("7", sent[0].getStringExtra("issueId"))

        // a tap on a preview starts the full-screen pages at it
        gallery.measure(1000, 1000); gallery.layout(0, 0, 1000, 1000)
        // The measure and layout at 1000 by 1000 above create the gallery's item views, and the
        // first child holds the first preview.
        val preview = firstImage(gallery.getChildAt(0))!!
        preview.layout(0, 0, 100, 150) // the size a shown preview has
        preview.performClick()
        // nextStartedActivity takes the intent the click recorded. That intent is then used to
        // build a real full-screen activity so its pages can be counted.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SeeInsideFullscreenActivity::class.java.name, next.component!!.className)
        val pages = Robolectric.buildActivity(SeeInsideFullscreenActivity::class.java, next).setup().get()
        // The full-screen pager is given the same two screenshots, so its count matches the
        // gallery's.
        assertEquals(2, pages.findViewById<ViewPager>(R.id.vp_see_inside_fullscreen).adapter!!.count)
    }

    @Test
    fun downloadedIssuesListsSizesDeletesAndOpens() {
        // One folder holding a 2048-byte file serves both downloaded issues. The size text shown
        // for a row is therefore expected to contain a 2.
        val dir = File(context.filesDir, "issue-d1").apply { mkdirs(); File(this, "page.pdf").writeBytes(ByteArray(2048)) }
        storeIssue("d1") { owned = true; downloadStatus = Issue.DownloadStatus.DOWNLOADED; legacyRootDirectory = dir }
        storeIssue("d2") { free = true; downloadStatus = Issue.DownloadStatus.DOWNLOADED; legacyRootDirectory = dir }
        // Not downloaded, so it stays off the list, which therefore holds two items.
        storeIssue("n") { downloadStatus = Issue.DownloadStatus.NOT_DOWNLOADED }
        val sent = BillingTestSupport.recordBroadcasts("issueHasBeenArchived", "openIssue")
        val activity = start<DownloadedIssuesActivity>()
        val list = activity.findViewById<RecyclerView>(R.id.gv_downloaded_issues)
        assertEquals(2, list.adapter!!.itemCount)
        list.measure(1000, 2000); list.layout(0, 0, 1000, 2000)
        // Sizes fill in asynchronously. Layout is redone on each poll so the first row shows its
        // latest bind.
        waitFor("the sizes") {
            list.measure(1000, 2000); list.layout(0, 0, 1000, 2000)
            list.getChildAt(0)?.findViewById<TextView>(R.id.tv_downloaded_issue_total_size)?.text?.contains("2") == true
        }

        // a swipe to the left (what the item touch helper reports) archives the issue
        activity.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT, 0)
        waitFor("the archive broadcast") { sent.any { it.action == "issueHasBeenArchived" } }
        // Which of d1 and d2 was archived is read from the broadcast rather than assumed, so the
        // test does not depend on row order.
        val archived = sent.first { it.action == "issueHasBeenArchived" }.getStringExtra("issueId")
        assertEquals(1, list.adapter!!.itemCount)

        list.measure(1000, 2000); list.layout(0, 0, 1000, 2000)
        // Only one row remains. The issue it opens must be the one not archived; for example, if
        // d1 was archived the set is {d2}.
        list.getChildAt(0).performClick()
        waitFor("openIssue") { sent.any { it.action == "openIssue" } }
        assertEquals(setOf("d1", "d2") - archived, setOf(sent.first { it.action == "openIssue" }.getStringExtra("issueId")))
    }

    @Test
    fun downloadedIssuesDeletesTwoIssuesSelectedLowerRowFirst() {
        // No root directory is set here, because only the list count and the broadcasts are
        // checked.
        storeIssue("d1") { owned = true; downloadStatus = Issue.DownloadStatus.DOWNLOADED }
        storeIssue("d2") { owned = true; downloadStatus = Issue.DownloadStatus.DOWNLOADED }
        val sent = BillingTestSupport.recordBroadcasts("issueHasBeenArchived")
        val activity = start<DownloadedIssuesActivity>()
        val list = activity.findViewById<RecyclerView>(R.id.gv_downloaded_issues)
        list.measure(1000, 2000); list.layout(0, 0, 1000, 2000)

        // long-press the lower row, tap the upper one, then Delete and confirm
        list.getChildAt(1).performLongClick()
        // The long-press on row 1 starts the selection that the delete action item acts on, and
        // this tap then adds row 0. Deletion must therefore cope with the lower row having been
        // selected first.
        list.getChildAt(0).performClick()
        activity.onActionItemClicked(null, RoboMenuItem(R.id.it_downloaded_issue_delete))
        confirmLatestDialog()
        // Idles the main looper so the deletion run from the dialog finishes before the count is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, list.adapter!!.itemCount)
        // The ids are compared as a set, so both must be broadcast at least once each.
        assertEquals(setOf("d1", "d2"), sent.map { it.getStringExtra("issueId") }.toSet())
    }

    @Test
    fun logInWithAKnownAndAnUnknownBusinessIdAndLogOutClearsOwnership() {
        val activity = start<LogInActivity>()
        val id = activity.findViewById<EditText>(R.id.et_log_in_business_partner_number)
        // A business id the log-in refuses: waitFor expects the button re-enabled, nothing started
        // and no credentials stored.
        id.setText("HM00000099")
        activity.findViewById<Button>(R.id.bt_log_in_login).performClick()
        waitFor("the refusal") { activity.findViewById<Button>(R.id.bt_log_in_login).isEnabled && shadowOf(activity).nextStartedActivity == null && DSBUtilities.getDsbCredentials() == null }
        // Leaves time for any navigation posted late after the refusal and then runs it, so the
        // null check below also covers late starts.
        Thread.sleep(1500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)

        // A business id the log-in accepts: it leads to StorefrontActivity and stores credentials.
        id.setText("HM00000042")
        activity.findViewById<Button>(R.id.bt_log_in_login).performClick()
        // Assigned inside the waitFor lambda because nextStartedActivity is consumed when read,
        // and the intent is needed after the wait.
        var started: Intent? = null
        waitFor("the storefront") { started = shadowOf(activity).nextStartedActivity; started != null }
        assertEquals(StorefrontActivity::class.java.name, started!!.component!!.className)
        assertNotNull(DSBUtilities.getDsbCredentials())

        // Stored after the log-in, so it is the log-out below that must set its ownership back to
        // false.
        storeIssue("owned") { owned = true }
        // A new LogInActivity started while credentials exist, whose log-out button is used.
        val loggedIn = start<LogInActivity>()
        loggedIn.findViewById<Button>(R.id.bt_log_in_logout).performClick()
        confirmLatestDialog()
        waitFor("the ownership cleared") { db.getIssue("owned")?.owned == false }
        assertNull(DSBUtilities.getDsbCredentials())
    }

    @Test
    fun manageAccountChecksTheEmailLogsInAndOut() {
        val activity = start<ManageAccountActivity>()
        val email = activity.findViewById<EditText>(R.id.tv_manage_account_email_address)
        val password = activity.findViewById<EditText>(R.id.tv_manage_account_password)
        val login = activity.findViewById<Button>(R.id.bt_manage_account_login)
        // An empty email and then one with no at sign are each rejected with a field error before
        // any request is sent.
        login.performClick()
        assertEquals("Please enter an email address", email.error.toString())
        email.setText("reader")
        login.performClick()
        assertEquals("Please enter a valid email address", email.error.toString())

        email.setText("reader@example.com"); password.setText("history-1066")
        login.performClick()
        // A successful log-in finishes the screen with RESULT_OK and stores credentials.
        waitFor("the log-in") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertNotNull(DSBUtilities.getDsbCredentials())

        val loggedIn = start<ManageAccountActivity>()
        loggedIn.findViewById<Button>(R.id.bt_manage_account_logout).performClick()
        confirmLatestDialog()
        waitFor("the log-out") { DSBUtilities.getDsbCredentials() == null }
    }

    @Test
    fun subscriberOnlyContentWithoutAFlexIdShowsItsPrompt() {
        // Only the title, button text and website URL are given. The subscriber number field is
        // expected to settle on Error once the Flex id lookup fails.
        val json = """{"screen":{"title":"Subscribers","buttonText":"Log in","websiteUrl":"http://127.0.0.1:8765/pages/x?id="}}"""
        val activity = start<SubscriberOnlyContentActivity>(Intent().putExtra("dynamicJson", json))
        assertEquals("Subscribers", activity.findViewById<TextView>(R.id.tv_subscriber_only_title).text.toString())
        assertEquals("Log in", activity.findViewById<Button>(R.id.btn_subs_only_login).text.toString())
        val number = activity.findViewById<TextView>(R.id.tv_subscriber_only_subscriber_number)
        waitFor("the Flex id lookup") { number.text.toString() == "Error" }
    }

    @Test
    fun subscriberOnlyContentForANonSubscriberShowsTheSubscribePrompt() {
        val storefront = start<StorefrontActivity>()
        // openSubsOnlyScreen is private, so it is reached by reflection and given a DynamicScreen
        // with empty JSON.
        StorefrontActivity::class.java.getDeclaredMethod("openSubsOnlyScreen", DynamicScreen::class.java)
            .apply { isAccessible = true }
            .invoke(storefront, DynamicScreen("subs", "Subscribers", null, JSONObject("{}")))
        // For a non-subscriber the screen is not opened. Instead an AppCompat dialog shows the
        // not-allowed message and button, and nothing is started.
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(storefront.getString(R.string.subscriber_only_content_not_allowed_popup_message),
            prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(storefront.getString(R.string.subscriber_only_content_not_allowed_popup_positive),
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertNull(shadowOf(storefront).nextStartedActivity)
    }

    @Test
    fun dataCaptureRejectsBadFormsAndPostsAGoodOne() {
        val sent = BillingTestSupport.recordBroadcasts("dataCaptureActionCompleted")
        val activity = start<DataCaptureActivity>()
        val first = activity.findViewById<EditText>(R.id.tv_data_capture_first_name)
        val last = activity.findViewById<EditText>(R.id.tv_data_capture_last_name)
        val email = activity.findViewById<EditText>(R.id.tv_manage_account_email_address)
        val register = activity.findViewById<Button>(R.id.btn_data_capture_register)
        // Submitting the empty form flags the first name. Then, with both names filled and the
        // email set to ada@, the email field is flagged.
        register.performClick()
        assertEquals(activity.getString(R.string.data_capture_error_first_name_empty), first.error.toString())
        first.setText("Ada"); last.setText("King"); email.setText("ada@")
        register.performClick()
        assertEquals(activity.getString(R.string.data_capture_error_email_invalid), email.error.toString())

        email.setText("ada@example.com")
        register.performClick()
        // A valid form is posted, and a dataCaptureActionCompleted broadcast follows with
        // datacaptureSent set to true.
        waitFor("the form sent") { sent.isNotEmpty() }
        assertTrue(sent[0].getBooleanExtra("datacaptureSent", false))
        // GET /datacapture returns the forms the server kept as a JSON array, and the newest is
        // taken from its last element.
        val kept = JSONArray(BillingTestSupport.http("GET", "/datacapture").second)
        val last1 = kept.getJSONObject(kept.length() - 1)
        assertEquals("ada@example.com", last1.getString("email"))
        assertEquals("Ada", last1.getString("firstname"))
    }

    @Test
    fun thirdPartyOfferShowsTheProductAndItsButtonSendsPurchasePromo() {
        // This is the only stored product, and the screen is started with thirdPartyCode voda, so
        // the purchasePromo broadcast must carry this sku.
        db.setProducts(listOf(PurchasableProduct("sub.voda.annual", PurchasableProductType.SUBSCRIPTION).apply {
            priceTag = "£9.99"; priceMicros = 9_990_000L; subsPeriodString = "P1Y"
        }))
        val sent = BillingTestSupport.recordBroadcasts("purchasePromo")
        val activity = start<ThirdPartyOfferActivity>(Intent().putExtra("thirdPartyCode", "voda"))
        val button = activity.findViewById<Button>(R.id.btn_third_party_start)
        assertEquals("Start Subscription", button.text.toString())
        assertFalse(activity.findViewById<TextView>(R.id.tv_third_party_title).text.isNullOrBlank())
        button.performClick()
        waitFor("purchasePromo") { sent.isNotEmpty() }
        assertEquals("sub.voda.annual", sent[0].getStringExtra("sku"))
    }

    @Test
    fun seeInsideForAnIssueNotYetStoredCloses() {
        // No issue with this id is stored, so the screen is already finishing once setup returns.
        assertTrue(start<SeeInsideActivity>(Intent().putExtra("issueId", "missing")).isFinishing)
    }
}
