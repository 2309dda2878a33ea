/*
 * Builds the storefront screen: tabs are read from the database, the subscribe tab is dropped for
 * active subscribers, and the tabs are bound to a TabLayout and a ViewPager whose listeners keep
 * the two in step. A random footer banner is shown, its image chosen by screen size, orientation
 * and multi-window mode, and a tap on it is sent as a local broadcast. The shared state is
 * tabsList, subscribeTabNumber, historicTabIndex and footerDisabled. setupTabs assigns tabsList
 * before it calls setupFooter, which reads tabsList and the pager's current item.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.urbanairship.richpush.RichPushInbox
import java.util.Locale
import java.util.Timer
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.FooterItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.StorefrontPagerAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomSwipeLayout
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager

/**
 * Also registers as the navigation drawer item listener and the rich push inbox listener.
 */
class StorefrontActivity: AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    RichPushInbox.Listener {

    companion object {
        private val TAG = "Fabric." + StorefrontActivity::class.java.simpleName
        /**
         * Appends the platform query parameter with the right separator, so "page" becomes
         * "page?platform=android" and "page?id=1" becomes "page?id=1&platform=android".
         */
        fun mutateMoreFromUsUrl(url: String): String {
            return if(url.contains("?")) url + "&platform=android" else url+"?platform=android"
        }
    }

    /* Activity variables */
    lateinit var tabsList: List<StorefrontTab>
    /**
     * Null when no subscribe tab is known; onPageScrolled then skips the hide-near-subscribe
     * logic.
     */
    private var subscribeTabNumber: Int? = null
    /**
     * -1 means no tab has been recorded yet; the post block in setupTabs only restores a tab when
     * this is 0 or more.
     */
    private var historicTabIndex: Int = -1
    /**
     * Cancelled whenever a tab that is not a cover grid is selected.
     */
    var carouselTimer: Timer? = null

    /* Services */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    private val feedManager = FeedManager()

    //FOOTER
    var footerDisabled = false
    /**
     * Set to the chosen banner's link and used as the label of the banner-viewed analytics event.
     */
    private var footerLink: String? = null

    /**
     * Picks and shows one footer banner, or hides the banner view and sets footerDisabled when
     * there are no items. Subscribers never see items whose action is "subscribePage".
     */
    private fun setupFooter(subscriptionStatus: Boolean) {
        val footerList: List<FooterItem>
        if (subscriptionStatus)
            footerList = DatabaseController(databaseService).getFooterItems()
                .filterNot { it.action == "subscribePage" }
        else footerList = DatabaseController(databaseService).getFooterItems()

        //Empty footer list means we don't have a footer to show, just disable
        if(footerList.isEmpty()) {
            // Safe calls allow for a layout without the banner view.
            findViewById<ImageView>(R.id.bottom_banner)?.visibility = View.GONE
            footerDisabled = true
        }
        else {
            footerDisabled = false
            findViewById<ImageView>(R.id.bottom_banner)?.visibility = View.VISIBLE

            // random() is safe here because the list was checked to be non-empty.
            val thisFooter = footerList.random()
            // The mask keeps only the screen size bits of screenLayout.
            val screenLayout = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            // 0 is treated as a phone and 1 as a tablet; unknown sizes count as phones.
            var imageSize = when (screenLayout) {
                //Phone
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> 0
                Configuration.SCREENLAYOUT_SIZE_SMALL -> 0
                //Tablet
                Configuration.SCREENLAYOUT_SIZE_LARGE -> 1
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> 1
                else -> 0
            }
            val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // isInMultiWindowMode exists only from API 24 (N), so older devices report false.
            val isInMultiWindowMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) this@StorefrontActivity.isInMultiWindowMode
                else false

            // A phone in landscape and not in multi-window prefers filePath; a phone in portrait
            // or multi-window prefers filePathMobile; a tablet always prefers filePath. Each
            // choice falls back to the other path when its preferred one is empty.
            val imageUrl = when(imageSize) {
                0 ->
                    if (!isPortrait && !isInMultiWindowMode) {
                        if(thisFooter.filePath.isNotEmpty()) thisFooter.filePath
                        else thisFooter.filePathMobile
                    }
                    else {
                        if(thisFooter.filePathMobile.isNotEmpty()) thisFooter.filePathMobile
                        else thisFooter.filePath
                    }
                else ->
                    if(thisFooter.filePath.isNotEmpty()) thisFooter.filePath
                    else thisFooter.filePathMobile
            }

            val imageView = findViewById<ImageView>(R.id.bottom_banner)
            // Glide loads the image asynchronously into the view.
            Glide.with(imageView.context).load(imageUrl).into(imageView)

            // The tap is not handled here. It is sent as a local "footerTap" broadcast carrying
            // the banner's action, link and adapt deep link.
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val i = Intent("footerTap")
                    i.putExtra("mediaAction", thisFooter.action)
                    i.putExtra("mediaLink", thisFooter.link)
                    i.putExtra("mediaAdaptDeepLink", thisFooter.adaptDeepLink)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(i)
                }
            })

            // Reading the lateinit property throws if setupTabs has not yet assigned it.
            val tabsList = tabsList
            // Indexes tabsList with the pager position, which assumes the pager and the list hold
            // the same tabs.
            val title = tabsList[findViewById<CustomViewPager>(R.id.storefront_view_pager).currentItem].title
            footerLink = thisFooter.link
            // The current tab title is sent as a custom analytics property under key 7.
            val props = mapOf(7 to title)
            FabricEventLogger.getInstance(applicationContext)
                .logAction(
                    "Component - Bottom banner",
                    "Banner viewed",
                    footerLink,
                    props
                )
        }

    }

    /* User data - active subscription */
    internal var isActivelySubscribed: Boolean = false

    /**
     * Rebuilds the tab bar and pager from the database, wires their listeners, restores the last
     * tab and then sets up the footer.
     */
    private fun setupTabs() {
        Log.v(TAG, "Setting up tabs...")
        val list = DatabaseController(databaseService).getStorefrontTabs()
        // The match on "subscribe" ignores case because the title is lowercased first.
        tabsList = if(isActivelySubscribed) {
            list.filterNot {
                it.title.lowercase(Locale.getDefault()) == "subscribe"
            }
        }
        else list
        //Rebuilding list - need to refresh subscribe tab number
        refreshSubscribeTabNumber(tabsList)
        val tabLayout = findViewById<TabLayout>(R.id.storefront_tab_layout)
        val viewPager = findViewById<CustomViewPager>(R.id.storefront_view_pager)
        // On a rebuild, this clears the old tabs and pager views before the new ones are added.
        if(tabLayout.childCount > 0) {
            tabLayout.removeAllTabs()
            viewPager.removeAllViews()
        }

        for(tab: StorefrontTab in tabsList) {
            tabLayout.addTab(tabLayout.newTab().setText(tab.title))
        }

        // A value of -1 is coerced to 0, so the first tab is used when none was recorded.
        setHistoricTab(historicTabIndex.coerceIn(0, tabsList.size))

        // Refresh feeds and purchases on swipe
        val swipeRefreshLayout = findViewById<CustomSwipeLayout>(com.dorvifen.bbchistorymag.R.id.sl_swipe)
        // The true argument is passed through to readFeeds. Purchases and subscriptions are
        // refreshed in the same gesture.
        swipeRefreshLayout.setOnRefreshListener {
            Log.d(TAG, "Refreshing from swipe...")
            feedManager.readFeeds(applicationContext, true)

            purchaserHelper.updatePurchasesAndSubscriptions()
        }


        val urlString = getString(R.string.more_from_us_url)
        val moreFromUsUrl = Companion.mutateMoreFromUsUrl(urlString)
        viewPager.adapter =
            StorefrontPagerAdapter(
                supportFragmentManager,
                tabsList,
                moreFromUsUrl
        )
        // Setting the limit to the tab count keeps every page alive rather than recreating pages
        // on swipe.
        viewPager.offscreenPageLimit = tabsList.size
        viewPager.addOnPageChangeListener(object: TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            override fun onPageScrollStateChanged(state: Int) {
                // Swipe-to-refresh is enabled only while the pager is idle, so a horizontal page
                // drag cannot also trigger a refresh.
                super.onPageScrollStateChanged(state)
                // Enable/disable the refresh icon on swipe feature when the user scrolls between or off pages
                swipeRefreshLayout.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // Does nothing once the footer is disabled or the banner view is absent.
                if(!footerDisabled && findViewById<ImageView>(R.id.bottom_banner) != null) {
                    if(subscribeTabNumber == null) checkFooter(false)
                    else {
                        // With subscribeTabNumber 2, position 2 at offset 0.3 and position 1 at
                        // offset 0.7 both hide the footer, while position 1 at offset 0.3 shows
                        // it. The footer is hidden whenever the subscribe page fills more than
                        // half the screen.
                        val hideFooter =
                            position == subscribeTabNumber && positionOffset < 0.5 ||
                                position == subscribeTabNumber!!.minus(1) && positionOffset > 0.5

                        checkFooter(!hideFooter)
                    }
                }
            }

            // Clears the active back-button callbacks, warns when the subscribe tab is opened
            // offline, and records the index so a rebuild can restore it.
            override fun onPageSelected(position: Int) {
                Log.e(TAG, "OnPageSelected: " + position)
                super.onPageSelected(position)
                removeActiveBackButtonCallbacks()

                val currentTab = tabsList[position]
                if (currentTab.displayType == StorefrontTabDisplayType.SUBSCRIBE
                    && !ConnectivityChecker.isConnected(this@StorefrontActivity))
                {
                    // Asks a receiver of the local "noInternetPopup" broadcast to show the popup,
                    // passing the generic no-connection reason.
                    val i = Intent()
                    i.action = "noInternetPopup"
                    i.putExtra("noInternetPopupReason",
                        this@StorefrontActivity.getString(R.string.no_internet_connection_generic_reason))
                    LocalBroadcastManager.getInstance(this@StorefrontActivity).sendBroadcast(i)
                }
                setHistoricTab(position)
            }
        })
        // Tapping a tab moves the pager to it and logs both a tab tap and a screen view.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
                //FABRIC - Logging tab bar tap
                val tabName = tab.text?.toString()
                FabricEventLogger.getInstance(applicationContext)
                    .logAction(
                        "Component - Tab bar",
                        "Tab tapped",
                        tabName
                    )

                FabricEventLogger.getInstance(applicationContext)
                    .logScreenView(tabName ?: "Unknown tab")
                val currentTab = tabsList[tab.position]
                if (currentTab.displayType == StorefrontTabDisplayType.COVERGRID) {
                    // The carousel starts after 20 seconds and then repeats every 10 seconds.
                    setupCarouselTimer(initialDelay = 20000L, repeatDelay = 10000L)
                } else {
                    carouselTimer?.cancel()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        // Posting defers the restore until the tab layout has been processed, so goToTab runs
        // after the adapter and listeners are in place.
        tabLayout.post {
            if(historicTabIndex >= 0) {
                goToTab(historicTabIndex)
            }
        }
        // Runs last because setupFooter reads tabsList and the pager's current item, both of which
        // are set above.
        setupFooter(isActivelySubscribed)
    }

}
