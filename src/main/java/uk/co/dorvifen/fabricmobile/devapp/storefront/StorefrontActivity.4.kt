/*
 * Hosts the storefront screen, which pairs a tab strip and a pager with a side drawer and helpers
 * that launch other screens. To open an issue, it looks up three database records by the same
 * issue ID, turns the stored directory into an absolute path and hands a parcelable issue and a
 * page number to the reader. The tabsList property drives both the tab strip and the pager
 * adapter. historicTabIndex is the tab refreshTabList returns to after a rebuild. Back-button
 * overrides are kept in one field so a later call can disable them, and storage permission is
 * checked before a database dump.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.alrefen.imcreader.renderer.RendererActivity
import com.urbanairship.UAirship
import com.urbanairship.richpush.RichPushInbox
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SimpleWebViewActivity
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.FlexHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.StorefrontPagerAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.LogInActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.ManageAccountActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.SubscriberOnlyContentActivity

class StorefrontActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    RichPushInbox.Listener {

    /**
     * One service instance is shared by every DatabaseController created here, so all lookups in
     * openIssue go through it.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    /**
     * Only the latest callback from overrideBackButtonAndSwitchTab is kept here, and
     * removeActiveBackButtonCallbacks acts on this reference alone.
     */
    private var activeBackButtonCallback: OnBackPressedCallback? = null
    /**
     * Null when no tab has the SUBSCRIBE display type; otherwise it holds the zero-based index of
     * the last such tab, because refreshSubscribeTabNumber overwrites it on each match.
     */
    private var subscribeTabNumber: Int? = null
    /**
     * Starts at -1 before any tab has been recorded; refreshTabList passes whatever value it holds
     * to goToTab after any rebuild.
     */
    private var historicTabIndex: Int = -1
    /**
     * Set in openIssue after both record lookups succeed but before the directory check, so it can
     * name an issue even when the reader was never launched.
     */
    private var currentlyOpenIssueId: String? = null
    private var mDrawerLayout: DrawerLayout? = null

    var isActivelySubscribed: Boolean = false
    
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so
     * refreshTabList and refreshSubscribeTabNumber both need it set first.
     */
    lateinit var tabsList: List<StorefrontTab>

    /**
     * Checks run in order: legacy record, issue record, directory, then content object. Any null
     * ends the method without launching anything. A non-null desiredPage takes precedence over the
     * stored last-opened page.
     */
    internal fun openIssue(issueId: String, desiredPage: Int? = null) {
        Log.d(TAG, "Opening issue $issueId")
        val legacyIssue:LegacyPdfIssue? = DatabaseController(databaseService).getLegacyIssue(issueId)

        // Bail early if we cannot immediately get DB entries
        if (legacyIssue == null) {
            Log.e(TAG, "Legacy issue from issue ID was null")
            return
        }

        val launchedIssue = DatabaseController(databaseService).getIssue(issueId)
        if (launchedIssue == null) {
            Log.e(TAG, "Issue from issue ID was null")
            return
        }

        currentlyOpenIssueId = launchedIssue.id

        val issueDirectory = launchedIssue.legacyRootDirectory?.path
        if (issueDirectory == null) {
            Log.e(TAG, "Issue directory from issue was null")
            return
        }

        // The stored directory is relative; this resolves it to a full path under the issues
        // directory, whichever storage area holds the files.
        val absoluteFilePath = IssueDownloadManager.getStorageAreaAmbivalentFilePath(
            applicationContext,
            IssueDownloadManager.ISSUES_DIRECTORY_NAME,
            issueDirectory
        )

        val parcelableIssue = legacyIssue.toParcelableIssue(absoluteFilePath)

        // A null legacyIssueId becomes 0; a value of "1234" becomes 1234L.
        parcelableIssue.issueId = (launchedIssue.legacyIssueId ?: "0").toLong()

        val contentObject = DatabaseController(databaseService).getContentObject(issueId)
        // Without a content object, neither the view event nor the reader launch happens, and
        // unlike the earlier exits nothing is logged.
        if (contentObject != null) {
            FabricEventLogger.getInstance(applicationContext)
                .logIssueView(contentObject, launchedIssue)
            // Page priority is the explicit page, then the last opened page, then 0. For example,
            // with desiredPage null and lastOpenedPage 12, page 12 opens.
            val pageToOpen:Int = desiredPage?: launchedIssue.lastOpenedPage ?: 0

            Log.i(TAG, "- Page to open will be $pageToOpen")
            val intent = Intent(this@StorefrontActivity, RendererActivity::class.java)
            // The issue and the page travel as extras under these namespaced keys.
            intent.putExtra("com.alrefen.imcreader.ORM_ISSUE", parcelableIssue)
            intent.putExtra("com.alrefen.imcreader.ISSUE_PAGE", pageToOpen)
            startActivity(intent)
        }
    }

    private fun openManageAccount() {
        val resources = this.resources
        // Compares a string resource with the literal "enabled". Any other value, including a
        // different letter case, sends the user to the login screen instead of account management.
        if(resources.getString(R.string.show_content_without_login) == "enabled")
            // Request code 1000 identifies this launch when its result comes back.
            startActivityForResult(Intent(this@StorefrontActivity, ManageAccountActivity::class.java),1000)
        else
            startActivity(Intent(this@StorefrontActivity, LogInActivity::class.java))
    }

    private fun openPermissionsSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // Builds a package URI for this app so the system settings page opens on its own details
        // screen, where its permissions can be changed.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    private fun openSimpleWebViewActivity(url: String, clearCookies: Boolean = false) {
        val applicationContext = applicationContext
        val intent = Intent(applicationContext, SimpleWebViewActivity::class.java)
        // Extras are sent under the keys "url" and "clearCookie"; clearCookies defaults to false.
        intent.putExtra("url", url)
        intent.putExtra("clearCookie", clearCookies)
        startActivity(intent)
    }

    /**
     * When Subscriber Only content is accessed, display alternative content
     */
    private fun openSubsOnlyScreen(thisDynamicScreen: DynamicScreen) {
        // Three outcomes are possible: a subscriber with a Flex ID gets the content, a subscriber
        // without one gets a waiting dialog, and anyone else is offered a switch to the Subscribe
        // tab.
        if(isActivelySubscribed){
            if(FlexHelper().hasFlexId(applicationContext)){
                val dynamicJson = thisDynamicScreen.screenJson
                val intent = Intent(applicationContext, SubscriberOnlyContentActivity::class.java)
                // The screen JSON crosses to the new activity as a string, so it has to be parsed
                // again on arrival.
                intent.putExtra("dynamicJson", dynamicJson.toString())
                startActivity(intent)
            } else {
                // Not yet proven subscription via FlexID
                Log.d(TAG, "User subscribed but app does not have a Flex ID yet")
                val alert = AlertDialog.Builder(this@StorefrontActivity)
                alert.setTitle(getString(R.string.subscriber_only_content_verifying_title))
                alert.setMessage(getString(R.string.subscriber_only_content_verifying_message))
                alert.setPositiveButton(getString(R.string.subscriber_only_content_verifying_dismiss)) { dialog, _ ->
                    dialog.dismiss()
                }
                alert.create().show()
            }
        } else{
            
            // Show alert dialog saying that they need to subscribe
            // Show positive button saying Subscribe and negative button to cancel
            Log.d(TAG, "User not subscribed, showing Subscriber Only Content popup")
            val alert = AlertDialog.Builder(this@StorefrontActivity)
            alert.setTitle(getString(R.string.subscriber_only_content_not_allowed_popup_title))
            alert.setMessage(getString(R.string.subscriber_only_content_not_allowed_popup_message))
            alert.setPositiveButton(getString(R.string.subscriber_only_content_not_allowed_popup_positive)) { dialog, _ ->
                val intent = Intent()
                // The tab switch is requested by a local broadcast with action "switchTab" and the
                // literal title "Subscribe", not through subscribeTabNumber, so it depends on a
                // receiver that matches tabs by title.
                intent.action = "switchTab"
                intent.putExtra("tabTitle", "Subscribe")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                dialog.dismiss()
            }
            alert.setNegativeButton(getString(R.string.subscriber_only_content_not_allowed_popup_negative)) { dialog, _ ->
                dialog.dismiss()
            }
            alert.create().show()
        }
    }

    private fun openUrbanAirshipInbox() {
        FabricEventLogger.getInstance(applicationContext).logScreenView("Urban Airship Inbox")
        // The screen view is logged first, then the inbox activity starts through the shared
        // UAirship instance.
        UAirship.shared().inbox.startInboxActivity()
    }

    private fun overrideBackButtonAndSwitchTab(desiredTabIndex: Int) {
        Log.i(TAG, "Setting up a back button override")

        // The callback is enabled when created, so the next back press is consumed. It moves to
        // desiredTabIndex and then disables itself, letting later presses fall through to the
        // normal handling.
        activeBackButtonCallback = object: OnBackPressedCallback(true) {

            override fun handleOnBackPressed() {
                Log.i(TAG, "Back button override")
                goToTab(desiredTabIndex)
                this.isEnabled = false
            }
        }

        // Registered against this activity's lifecycle; the dispatcher gives priority to the most
        // recently added enabled callback.
        onBackPressedDispatcher.addCallback(this@StorefrontActivity, activeBackButtonCallback!!)
    }

    private fun parseThirdPartyOffer(intent: Intent) {
        val thirdPartyCode = intent.getStringExtra("thirdPartyCode")

        // A missing code is only logged, and no offer is shown.
        if(thirdPartyCode == null) {
            Log.e(TAG, "Cannot parse third party offer: No offer code in intent")
            return
        }

        showThirdPartyOffer(thirdPartyCode)
    }

    /**
     * Find and store the tab number for subscribing
     */
    private fun refreshSubscribeTabNumber (tl: List<StorefrontTab>) {
        // Reset first so that a list with no SUBSCRIBE tab leaves null instead of a stale index.
        subscribeTabNumber = null
        // With SUBSCRIBE only at position 2 of four tabs, the counter reaches 2 at the match and
        // stores 2.
        var tabCountForSubscribeTab = 0
        for(t in tabsList) {
            if(t.displayType == StorefrontTabDisplayType.SUBSCRIBE) {
                subscribeTabNumber = tabCountForSubscribeTab
            }
            tabCountForSubscribeTab++
        }
    }

    /**
     * Rebuild the tabs if they no longer match tabsList, then return to the previous tab
     */
    private fun refreshTabList(forceRefresh: Boolean = false) {
        // Captured before the layout is touched, so a rebuild cannot change which tab is restored.
        val desiredTabIndex = historicTabIndex
        val tabLayout = findViewById<TabLayout>(R.id.storefront_tab_layout)
        Log.i(TAG, "Refreshing tab list...")

        var needToRefresh:Boolean = forceRefresh
        if(!needToRefresh) {
            // A difference in count alone triggers a rebuild. The label loop below only runs when
            // the counts match, which keeps tabsList[i] in range.
            needToRefresh = !(tabLayout.tabCount == tabsList.size)

            // If that hasn't caught a change, check content of tab labels
            if(!needToRefresh) {
                for (i:Int in 0 until tabLayout.tabCount) {
                    val labelInStoredLayout = tabLayout.getTabAt(i)?.text
                    // Compares the tab's CharSequence text with the stored title; any mismatch
                    // flags a rebuild.
                    if (labelInStoredLayout != tabsList[i].title)
                        needToRefresh = true
                }
            }
        }

        if (needToRefresh) {
            // prepare the TabLayout and ViewPager
            tabLayout.removeAllTabs()
            for(guiTab in tabsList) {
                tabLayout.addTab(tabLayout.newTab().setText(guiTab.title))
            }

            val pager = findViewById<CustomViewPager>(R.id.storefront_view_pager)
            // This cast throws if the pager's adapter is not a StorefrontPagerAdapter.
            val tabAdapter = (pager.adapter as StorefrontPagerAdapter)
            tabAdapter.changeDataset(tabsList)

            tabLayout.isSelected = true
        } else {
            Log.e(TAG, "No need to refresh tabs")
        }

        // Runs whether or not a rebuild happened, so the previous tab is reselected in both cases.
        goToTab(desiredTabIndex)
    }

    /**
     * Disable a previously declared OnBackPressedCallback
     */
    private fun removeActiveBackButtonCallbacks(){
        // The callback is disabled rather than removed, so it stays registered but inactive; a
        // null field means none was ever set up.
        if(activeBackButtonCallback != null) {
            if(activeBackButtonCallback!!.isEnabled) {
                Log.i(TAG, "Removed back button callback")
                activeBackButtonCallback!!.isEnabled = false
            } else {
                Log.i(TAG, "Back button callback already disabled")
            }
        }
    }

    /**
     * Hide the promotions option in the side menu
     */
    private fun removeDataCaptureOption() {
        // Every step is null-safe, so a missing drawer, view or menu item leaves the menu
        // unchanged.
        mDrawerLayout?.findViewById<NavigationView>(com.dorvifen.bbchistorymag.R.id.nav_view)?.menu?.findItem(R.id.drawer_promotions)?.isVisible = false
    }

    private fun requestDatabaseDump() {
        // Check if the Storage permission has been granted
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // If permission is already granted, the dump runs at once; otherwise this call ends after
        // asking for permission.
        if(permission != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.v(TAG, "Should show request permission rationale")
                requestExternalStoragePermission()
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001)
            }
        } else {
            DatabaseController(databaseService).dumpDatabase(applicationContext)
        }
    }

    private fun requestExternalStoragePermission() {
        Log.d(TAG,"Displaying external permission rationale to provide additional context.")

        val rootLayout = findViewById<View>(android.R.id.content)
        // The indefinite snackbar stays until its action is tapped or it is dismissed; the action
        // repeats the request with the same code, 9001, used by the direct request.
        Snackbar.make(rootLayout, R.string.permission_rationale_external_storage,
            Snackbar.LENGTH_INDEFINITE).setAction(R.string.dialog_settings_ok) {
            // Request the permission
            ActivityCompat.requestPermissions(this@StorefrontActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                9001) }.show()
    }

    companion object {
        /**
         * The prefix groups this app's log output; simpleName resolves to "StorefrontActivity".
         */
        private val TAG = "Fabric." + StorefrontActivity::class.java.simpleName
    }
}
