/*
 * Shows a preview of one issue, with its title, description and a sideways gallery of screenshots,
 * then offers the action that fits the issue's state. onCreate reads the issue id from the intent,
 * loads both the content object and the issue for it, and closes the screen if any of these is
 * missing. setupButtons turns ownership, free status, subscriber status and download status into
 * three buttons. Each button either sends a local broadcast carrying the issue id or finishes with
 * a result code that tells the caller which offers to show. A local receiver for "issueModified"
 * reloads the issue and calls setupButtons again, so the buttons follow download progress while
 * the screen is open.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/**
 * Expects a String extra "issueId" and an optional Boolean extra "isSubscriber"; a caller that
 * wants the offer result codes must start it for a result.
 */
class SeeInsideActivity : AppCompatActivity() {

    /**
     * Set in onCreate and replaced by the receiver on each matching update; setupButtons and the
     * broadcast helpers always read the current value.
     */
    lateinit var issue: Issue
    /**
     * Given stable IDs so the RecyclerView can keep item views matched to screenshots across
     * updates.
     */
    lateinit var adapter: SeeInsideScreenshotAdapter

    // Realm
    val databaseService = RealmDatabaseService()

    /**
     * Only supplies the title text; it is looked up once and never refreshed.
     */
    private lateinit var conOb: ContentObject

    // View for screenshots
    private lateinit var recycler : RecyclerView

    // Broadcast receiver
    lateinit var broadcastReceiver: BroadcastReceiver


    /**
     * Read once from the extras and not updated by the receiver, so the subscribe or offer button
     * choice stays fixed for the life of the screen.
     */
    private var isSubscriber: Boolean = false
    companion object {
        private val TAG = "Fabric." + SeeInsideActivity::class.java.simpleName
        /**
         * Passed to setResult just before finish by the right-hand button; the three values differ
         * so the caller can tell subscription, regular and special offers apart.
         */
        const val RESULT_CODE_SHOW_SUBS_OFFERS = 10001
        const val RESULT_CODE_SHOW_CYC_OFFERS = 10002
        const val RESULT_CODE_SHOW_CYSE_OFFERS = 10003
    }

    /**
     * Each lookup below must succeed before any view is filled, because setupButtons and the
     * broadcast helpers read the lateinit issue.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_inside)

        // Get isSubscriber from intent extras
        isSubscriber = intent.getBooleanExtra("isSubscriber", false)

        // Get ContentID from intent extras and get the corresponding ContentObject
        val conId = intent.getStringExtra("issueId") ?: run {
            // The return stops onCreate here, so the later lateinit fields, including
            // broadcastReceiver, stay unset; onDestroy relies on this through its isInitialized
            // check.
            finish()
            return
        }
        // The content object and the issue are both looked up with the same id; if either is
        // missing the screen closes rather than show partial data.
        conOb = DatabaseController(databaseService).getContentObject(conId) ?: run {
            finish()
            return
        }
        issue = DatabaseController(databaseService).getIssue(conId) ?: run {
            finish()
            return
        }

        // Initialize the screenshot recycler
        val screenshotUrlArray = issue.screenshotUrls ?: emptyList()
        // A null screenshotUrls gives an empty gallery rather than a failure.
        findViewById<TextView>(R.id.tv_see_inside_title).text = conOb.title
        findViewById<TextView>(R.id.tv_see_inside_description).text = issue.issueDescription
        // Set up the adapter for the gallery
        adapter = SeeInsideScreenshotAdapter(this, supportFragmentManager, screenshotUrlArray).apply { setHasStableIds(true) }

        // RecyclerView setup
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The gallery is set to half the display height; for example, a 1920 px tall display gives
        // a 960 px gallery.
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        val height = displaymetrics.heightPixels

        // When no height is reported, the gallery keeps the height given in its layout.
        if(height > 0) {
            findViewById<RecyclerView>(R.id.rv_see_inside_gallery).layoutParams.height = height / 2
        }
        recycler = findViewById<View>(com.dorvifen.bbchistorymag.R.id.rv_see_inside_gallery) as RecyclerView
        // Keeps up to 8 off-screen screenshot views ready so scrolling back does not rebind them.
        recycler.setItemViewCacheSize(8)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        // Declares that adapter changes do not resize the RecyclerView itself, which holds because
        // its height is fixed above.
        recycler.setHasFixedSize(true)
        registerForContextMenu(recycler)

        // Runs only after issue has loaded; the receiver calls it again on each relevant update.
        setupButtons()

        // Log Fabric event
        FabricEventLogger.getInstance(applicationContext).logScreenView("See Inside")

        // Register to handle issue modified broadcasts
        broadcastReceiver = object : BroadcastReceiver() {
            // Runs on the main thread through LocalBroadcastManager, so it can touch views
            // directly.
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || context == null) return
                val intentName = intent.action

                when(intentName) {
                    "issueModified" -> {
                        if (intent.hasExtra("issueId")) {
                            val id = intent.getStringExtra("issueId")
                            // Broadcasts about other issues are ignored; only the issue on screen
                            // triggers a reload.
                            if (id != null && id == issue.id) {
                                // If the reload finds nothing, the handler returns and the old
                                // issue and buttons stay as they were.
                                issue = DatabaseController(databaseService).getIssue(id) ?: return
                                setupButtons()
                            }
                        }
                    }
                }
            }
        }

        // Register for broadcasts
        val filters: List<String> = listOf("issueModified")
        // Registers the receiver once for each action; an action added here also needs a branch in
        // the when above.
        for (filter in filters)
        {
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver, IntentFilter(filter))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is not set up when onCreate bailed out early
        if (::broadcastReceiver.isInitialized) {
            // Unregistering stops updates from reaching views after the activity is gone.
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
        }
    }

    /**
     * Leaves the activity open, so the bottom button can show progress as "issueModified"
     * broadcasts arrive.
     */
    private fun broadcastDownloadIssue(context: Context) {
        val intent = Intent("downloadIssue")
        intent.putExtra("issueId", issue.id)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Closes the preview after asking another component to open the issue.
     */
    private fun broadcastViewIssue(context: Context) {
        val intent = Intent("openIssue")
        intent.putExtra("issueId", issue.id)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        finish()
    }

    /**
     * Closes the preview once the purchase request is sent.
     */
    private fun broadcastPurchaseIssue(context: Context) {
        val intent = Intent("purchaseSingle")
        intent.putExtra("issueId", issue.id)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        finish()
    }

    /**
     * Safe to call repeatedly: every branch sets visibility and replaces click listeners, and
     * hidden buttons get empty listeners, so no action from an earlier state survives.
     */
    fun setupButtons() {
        // Unowned paid issues get the buy path; owned or free issues get the download path on the
        // bottom button.
        if (!issue.owned && !issue.free) {
            var formattedPrice = ""
            // A null productSku or a missing product leaves the price empty, so the button reads
            // "Buy"; a priceTag of "£2.99" gives "Buy £2.99".
            val product = issue.productSku?.let {
                DatabaseController(databaseService).getProduct(it)
            }
            if (product != null) {
                formattedPrice = product.priceTag ?: ""
            }
            // Show buy button
            findViewById<Button>(R.id.btn_see_inside_left).text = if(formattedPrice.isNotEmpty()) "Buy $formattedPrice" else "Buy"
            findViewById<Button>(R.id.btn_see_inside_left).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_see_inside_left).setOnClickListener { broadcastPurchaseIssue(this) }
            // Only non-subscribers see the right-hand button; subscribers get it hidden below.
            if(!isSubscriber) {
                // Show the action button, will be either subscribe or one of the offer buttons
                // If latest issue show subscribe button
                if(issue.id == DatabaseController(databaseService).getLatestIssue()?.id) {
                    findViewById<Button>(R.id.btn_see_inside_right).text = getString(R.string.see_inside_action_button_subscribe)
                    findViewById<Button>(R.id.btn_see_inside_right).visibility = View.VISIBLE

                    findViewById<Button>(R.id.btn_see_inside_right).setOnClickListener {
                        setResult(RESULT_CODE_SHOW_SUBS_OFFERS)
                        finish()
                    }
                }
                else if (issue.special) {
                    findViewById<Button>(R.id.btn_see_inside_right).text = getString(R.string.see_inside_action_button_cyse)
                    findViewById<Button>(R.id.btn_see_inside_right).visibility = View.VISIBLE

                    findViewById<Button>(R.id.btn_see_inside_right).setOnClickListener {
                        setResult(RESULT_CODE_SHOW_CYSE_OFFERS)
                        finish()
                    }
                }
                else {
                    findViewById<Button>(R.id.btn_see_inside_right).text = getString(R.string.see_inside_action_button_cyc)
                    findViewById<Button>(R.id.btn_see_inside_right).visibility = View.VISIBLE

                    findViewById<Button>(R.id.btn_see_inside_right).setOnClickListener {
                        setResult(RESULT_CODE_SHOW_CYC_OFFERS)
                        finish()
                    }
                }
            }
            else {
                // Subscribers only get the buy button for an unowned issue.
                findViewById<Button>(R.id.btn_see_inside_right).visibility = View.GONE
                findViewById<Button>(R.id.btn_see_inside_right).setOnClickListener {}
            }
            // Hide the download button
            findViewById<Button>(R.id.btn_see_inside_bottom).visibility = View.GONE
        }
        else {
            // Hide buy and action buttons if owned or free
            findViewById<Button>(R.id.btn_see_inside_left).visibility = View.GONE
            findViewById<Button>(R.id.btn_see_inside_right).visibility = View.GONE
            // The bottom button is the only action shown for owned or free issues; its text and
            // listener depend on the download status.
            findViewById<Button>(R.id.btn_see_inside_bottom).visibility = View.VISIBLE

            findViewById<Button>(R.id.btn_see_inside_left).setOnClickListener {}
            findViewById<Button>(R.id.btn_see_inside_right).setOnClickListener {}

            val status = issue.downloadStatus
            // With no known status the button shows an error text and does nothing when tapped.
            if(status == null) {
                findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_error)
                findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                }
            }
            else {
                // NOT_DOWNLOADED, CANCELLED, FAILED and REMOVED all offer a download, DOWNLOADED
                // opens the issue, and each other listed state shows only a status label.
                when(status) {
                    Issue.DownloadStatus.NOT_DOWNLOADED -> {
                        // Show download button
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_button_download)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                            broadcastDownloadIssue(this)
                        }
                    }
                    // Tapping does nothing while work is in progress; the label changes when an
                    // "issueModified" broadcast triggers setupButtons again.
                    Issue.DownloadStatus.DOWNLOADING -> {
                        // Show downloading indicator
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_button_downloading)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                    Issue.DownloadStatus.UNZIPPING -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_button_unzipping)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                    Issue.DownloadStatus.CANCELLING -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_button_cancelling)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                    Issue.DownloadStatus.PREPARING -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_button_preparing)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                    Issue.DownloadStatus.QUEUED -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_button_queued)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                    // A cancelled download can be started again the same way as a new one.
                    Issue.DownloadStatus.CANCELLED -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_button_download)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                            broadcastDownloadIssue(this)
                        }
                    }
                    Issue.DownloadStatus.DOWNLOADED -> {
                        // Show open button
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_button_open)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                            broadcastViewIssue(this)
                        }
                    }
                    Issue.DownloadStatus.FAILED -> {
                        // Show download button
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_button_download)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                            broadcastDownloadIssue(this)
                        }
                    }
                    Issue.DownloadStatus.REMOVED -> {
                        // Show download button
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_button_download)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                            broadcastDownloadIssue(this)
                        }
                    }
                    // The update states only report progress; no update action can be started from
                    // this screen.
                    Issue.DownloadStatus.UPDATE_NEEDED -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_button_update_needed)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                    Issue.DownloadStatus.PREPARING_UPDATE -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_preparing_update)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                    Issue.DownloadStatus.QUEUED_UPDATE -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_update_queued)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                    Issue.DownloadStatus.DOWNLOADING_UPDATE -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_downloading_update)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                    Issue.DownloadStatus.UNZIPPING_UPDATE -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_processing_update)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                    Issue.DownloadStatus.CANCELLING_UPDATE -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_cancelling_update)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                    // A failed update shows its label but, unlike FAILED, offers no retry here.
                    Issue.DownloadStatus.FAILED_UPDATE -> {
                        findViewById<Button>(R.id.btn_see_inside_bottom).text = getString(R.string.see_inside_action_update_failed)
                        findViewById<Button>(R.id.btn_see_inside_bottom).setOnClickListener {
                        }
                    }
                }
            }
        }
    }
}
