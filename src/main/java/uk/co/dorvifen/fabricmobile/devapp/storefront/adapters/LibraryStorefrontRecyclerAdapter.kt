package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

import uk.co.dorvifen.fabricmobile.devapp.BuildConfig
import uk.co.dorvifen.fabricmobile.devapp.Broadcasts
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.CarouselItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.LibraryAdapterGridObject
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CircularProgressBar
import uk.co.dorvifen.fabricmobile.devapp.storefront.marketingcarousel.MarketingCarousel
import uk.co.dorvifen.fabricmobile.devapp.storefront.marketingcarousel.MarketingCarouselPagerAdapter

/**
 * SCREEN: STOREFRONT - LIBRARY SCREEN
 *
 * Adapter that displays the data for the Library Screen CoverView to interact with.
 * Handles the display of each individual download icon state and different button behaviours
 * depending on the type of the Issue it refers to
 *
 * @property context Context of the app
 * @property dataset Data for the recycler view to display
 * @property broadcastReceiver Broadcastreceiver which receives download progress updates
 */
/// Subscription information is pulled directly from the Realm ///
// It is updated via an onSubscriptionStatusModified method that's triggered by
// the adapter's broadcast receiver (when it receives 'subscriptionModified' or 'subscriptionCheckResponse')

class LibraryStorefrontRecyclerAdapter() : RecyclerView.Adapter<LibraryStorefrontRecyclerAdapter.ViewHolder>() {

    /**
     * Primary properties/variables.
     */
    companion object {
        /**
         * Log tag shared by every message this adapter writes, so the output can be filtered by
         * the "Fabric." prefix.
         */
        val TAG = "Fabric." + LibraryStorefrontRecyclerAdapter::class.java.simpleName
        /**
         * Only adapter position 0 uses the header type; every other position is an issue row.
         */
        const val VIEW_TYPE_HEADER  = 1
        const val VIEW_TYPE_ISSUE   = 2
    }

    /**
     * SOLID and OUTLINE pick which of the two buttons in a cover view is shown; the other one is
     * hidden in setupButtons.
     */
    internal enum class ButtonType { SOLID, OUTLINE }

    lateinit var context: Context
    private lateinit var fragmentManager: FragmentManager
    private lateinit var glide: RequestManager
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * Progress of the one issue currently being downloaded. Only one issue's progress is held at a
     * time, so a new progress broadcast for another issue replaces it.
     */
    var progressDetails: CurrentIssueProgressDetails? = null
        private set
    private val dataset: MutableList<LibraryAdapterGridObject> = mutableListOf()
    /**
     * Last row view bound in a DOWNLOADING or DOWNLOADING_UPDATE state. Progress broadcasts redraw
     * only this view, and updateProgressBar still checks the wheel's tag because the view may have
     * been rebound to another issue since.
     */
    private var interestedProgressWheelParent: View? = null
    internal val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    /**
     * Makes the "subscriptionCheck" broadcast go out at most once for the lifetime of this
     * adapter, however often the header is rebound.
     */
    private var hasDoubleCheckedSubscriptionStatus: Boolean = false
    private var carouselItems: List<CarouselItem> = listOf()
    private var marketingAdapter: MarketingCarouselPagerAdapter? = null
    private var isActivelySubscribed = false
    /**
     * Set once the filter tab listener has been added, so rebinding the header does not stack a
     * second listener that would broadcast each tab change twice.
     */
    private var tabLayoutHasListeners: Boolean = false

    /**
     * Secondary constructor.
     * @param Context : Context of the app.
     * @param FragmentManager : Fragment manager for the fragment displaying this adapter.
     * @param List<LibraryAdapterGridObject> : Data to display/update.
     * @param CurrentIssueProgressDetails? : (Optional) Previous state of download progress.
     */
    constructor(
        context: Context,
        fragManager: FragmentManager,
        importDataset: MutableList<LibraryAdapterGridObject>,
        oldProgressDetails: CurrentIssueProgressDetails? = null
    ) : this() {
        // The constructor fills every lateinit property. An adapter built with the no-argument
        // constructor alone has none of them set and fails on first use of context, glide or the
        // receiver.
        this.context    = context
        fragmentManager = fragManager
        // The rows are copied into this adapter's own list, so later changes to importDataset do
        // not reach the adapter; use onNewData or updateObjectInDataset.
        dataset.addAll(importDataset)
        // Passing the previous progress lets a recreated adapter show the running download's state
        // before the next progress broadcast arrives.
        progressDetails = oldProgressDetails
        glide           = Glide.with(context)

        // One receiver handles all four actions, dispatching on the intent action.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Both the context and the intent can be null in the signature; a broadcast
                // missing either is ignored.
                if(intent == null || context == null) return

                when (intent.action) {
                    "activeDownloadCancelled" -> {
                        // Dropping the progress means the next DOWNLOADING bind starts again from
                        // 0 of 100.
                        progressDetails = null
                    }
                "subscriptionModified"          -> onSubscriptionStatusModified(intent.getBooleanExtra("isActiveSubscriber", false))
                "subscriptionCheckResponse"     -> {
                    Log.i(TAG, "Subscription status has been verified")
                    onSubscriptionStatusModified(intent.getBooleanExtra("isActiveSubscriber", false))
                }
                    "issueDownloadProgressed" -> onIssueDownloadProgressed(intent)
                }
            }
        }

        // One registration per action name, each with its own single-action filter, all delivering
        // to the same receiver.
        listOf(
            "subscriptionCheckResponse",
            "activeDownloadCancelled",
            "issueDownloadProgressed",
            "subscriptionModified"
        ).forEach { name ->
            LocalBroadcastManager.getInstance(context).registerReceiver(
                broadcastReceiver, IntentFilter(name)
            )
        }
    }



    /**
     * The header always gets id 0 and each issue row gets its order value, read from dataset at
     * position - 1 because of the header. An issue with order 0 shares the header's id.
     */
    override fun getItemId(position: Int): Long {
        if (position == 0) return 0L
        return dataset[position-1].order.toLong()
    }

    /**
     * The header is fixed at position 0, so the view type depends only on the position and not on
     * the data.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        0     -> VIEW_TYPE_HEADER
        else  -> VIEW_TYPE_ISSUE
    }

    /**
     * Inflate the specified layout for this task based on the view type.
     * @param ViewGroup : Parent layout.
     * @param Int : integer representation of the view type (e.g. header)
     * @return ViewHolder : populated viewholder for the viewgroup
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        when(viewType) {
            // Any type other than VIEW_TYPE_ISSUE gets the header layout.
            VIEW_TYPE_ISSUE   -> ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_cover_view, parent, false))
            else                -> {
                Log.i(TAG, "Created other view holder type")
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_storefront_library_tab_header, parent, false))
            }
    }

    /**
     * Method for broadcasting changes to the filter status of the library.
     * @param String : String containing the selected filter.
     */
    fun broadcastFilterChange(filter: String) {
        // Sent through LocalBroadcastManager, so only receivers in this app process see the filter
        // change.
        val intent = Intent()
        intent.putExtra("filter", filter)
        intent.action = "broadcastIssueFilterTabTapped"
        // The selected tab's text is the filter value, so renaming a tab changes the value
        // receivers get.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Number of issues plus the header row.
     */
    override fun getItemCount(): Int = dataset.size + 1


    /**
     * Type 1 is VIEW_TYPE_HEADER. The header holds the carousel and the filter tabs, so it is kept
     * out of the recycling pool while on screen.
     */
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        if (holder.itemViewType == 1) {
            holder.setIsRecyclable(false)
        }

        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        // Once the header leaves the window it may be recycled again.
        if (holder.itemViewType == 1) {
            holder.setIsRecyclable(true)
        }

        super.onViewDetachedFromWindow(holder)
    }

    /**
     * View holder for the binder methods.
     * @param View : Context/owner of the view.
     */
    class ViewHolder(thisItem: View): RecyclerView.ViewHolder(thisItem)

    /**
     * Method for binding the view holder with the data to display.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        /**
         * Position 0 is the header, so issue rows map to dataset index position - 1; for example
         * position 3 shows dataset[2].
         */
        val gridPosition = position - 1 // because position zero is the header

        when (holder.itemViewType) {
            VIEW_TYPE_HEADER -> {

                // A missing stored status counts as not subscribed.
                val subscription = DatabaseController(databaseService).getBooleanPreference("lastSubscriptionStatus")
                this.isActivelySubscribed = subscription ?: false

                // Set carousel items
                carouselItems = if (this.isActivelySubscribed) {
                    // Subscribers do not get the "subscribePage" carousel item; everyone else gets
                    // the full stored list.
                    DatabaseController(databaseService).getCarouselItems().filter { it.action != "subscribePage" }
                } else DatabaseController(databaseService).getCarouselItems()

                // Set the onswipe on the viewpager, if it exists
                val carousel = holder.itemView.findViewById<MarketingCarousel>(R.id.vp_marketing_carousel)

                // The header layout may not contain the carousel, so it is set up only when found.
                if (carousel != null) {
                    setupCarousel(carousel)
                }

                // The first header bind asks for the stored status to be checked, passing the
                // stored value; the answer arrives as "subscriptionCheckResponse" and goes through
                // onSubscriptionStatusModified.
                if (!hasDoubleCheckedSubscriptionStatus) {
                    // Ensure current subscription status is correct
                    Log.i(TAG, "Double checking subscription status...")
                    // Set before sending, so a rebind that happens while the check is pending does
                    // not send a second one.
                    hasDoubleCheckedSubscriptionStatus = true

                    val intent = Intent("subscriptionCheck")
                    intent.putExtra("isActiveSubscriber", this.isActivelySubscribed)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }

                if (!tabLayoutHasListeners) {
                    // If the tab layout is not found, the flag stays false and the next header
                    // bind tries again.
                    val tabLayout = holder.itemView.findViewById<TabLayout>(R.id.tl_filter)

                    // Set onTabSelectedListener if there isn't one
                    if (tabLayout != null) {
                        (tabLayout as TabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                            override fun onTabSelected(tab: TabLayout.Tab) {
                                // Only selection is broadcast; tapping the tab that is already
                                // selected sends nothing.
                                broadcastFilterChange(tab.text.toString())
                            }

                            override fun onTabUnselected(tab: TabLayout.Tab?) {
                            }

                            override fun onTabReselected(tab: TabLayout.Tab?) {
                            }
                        })

                        tabLayoutHasListeners = true
                    }
                }

                // The header binds no issue data, so it must not fall through to the issue code.
                return
            }
            VIEW_TYPE_ISSUE -> {
                /**
                 * Set text + click behaviour for the content object and pull values of title, id, and thumbnail.
                 */
                val thisIssueObject = dataset[gridPosition]
                // Set first from the data; the download states below may overwrite it with a
                // "queued", "downloading" or percentage text.
                holder.itemView.findViewById<TextView>(R.id.tv_cover_view_issue_title).text = thisIssueObject.title

                // Store id for recycler to work with CoverView
                holder.itemView.tag = thisIssueObject.id
                        // Recycled views keep the last alpha, so it is reset here before the
                        // download state dims it again.
                        holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(1.0f)

                // Set HTTP image and listener
                val coverView = holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                // Clearing the recycled view's earlier request stops a slow load of a previous
                // cover from landing on this row.
                glide.clear(coverView)

                // The placeholder shows until the thumbnail loads, and stays if it never does.
                glide.load(thisIssueObject.thumbnail)
                    .placeholder(ContextCompat.getDrawable(coverView.context, R.drawable.issue_placeholder))
                    .into(coverView)

                // The click reads dataset[gridPosition] when tapped, not when bound, so it uses
                // whatever entry sits at that index at tap time.
                coverView.setOnClickListener { broadcastCoverTap(dataset[gridPosition].id) }


                // Must run after the title is set, since several states replace the title text.
                bindViewHolderForIssue(thisIssueObject, holder)
            }
        }
    }

    /**
     * Set up the methods based on the download state.
     * @param LibraryAdapterGridObject : Object detailing the content state in the realm database.
     * @param RecyclerView.ViewHolder : Inflated viewholder to display the data to display.
     */
    private fun bindViewHolderForIssue(thisIssueObject: LibraryAdapterGridObject, holder: ViewHolder) {

        /**
         * Create references to the buttons and tag the progress bar with the item id.
         */
        var broadcastString = ""
        // Every branch below assigns buttonText, so it needs no initial value.
        var buttonText: String
        var buttonTextColor = 0
        var buttonColor = 0
        // Unless a branch says otherwise, the solid button is used.
        var typeToUse = ButtonType.SOLID

        // Both buttons exist in each cover view; setupButtons shows one and hides the other.
        val buttonOne = holder.itemView.findViewById<Button>(R.id.bt_issue_solid_action_button)
        val buttonTwo = holder.itemView.findViewById<Button>(R.id.bt_issue_outline_action_button)


        val progressBar = holder.itemView.findViewById<CircularProgressBar>(R.id.prg_wheel)
        // The issue id is stored on the wheel so setProgressBarToZero and updateProgressBar touch
        // it only while it belongs to this issue.
        progressBar?.tag = thisIssueObject.id

        /**
         * Update button type, text, and style based on status of Issue object.
         * If object is library type or download type, list status and display download icon.
         */

        if (thisIssueObject.owned || thisIssueObject.free) {
            // Display Float (if any) or Download

            when(thisIssueObject.downloadStatus) {
                // Owned and free issues are driven by download state first; the buy and price
                // states are used only for issues that are neither.
                Issue.DownloadStatus.PREPARING_UPDATE -> {
                    // Preparing an update
                    // CANCEL the update
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_preparing)
                    buttonTextColor = R.color.libraryButtonWaitText
                    buttonColor = R.color.libraryButtonWait
                    broadcastString = "cancelIssueUpdate"
                    // The wheel is reset to 0 here but left visible, unlike the states that hide
                    // it.
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(0.6f)
                }
                // DOWNLOADING_UPDATE is treated like DOWNLOADING: this view receives progress
                // updates and the title shows progress.
                Issue.DownloadStatus.DOWNLOADING_UPDATE -> {
                    // Downloading an update
                    // CANCEL the update
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_downloading_update)
                    buttonTextColor = R.color.libraryButtonWaitText
                    buttonColor = R.color.libraryButtonWait
                    broadcastString = "cancelIssueUpdate"
                    holder.itemView.findViewById<TextView>(R.id.tv_cover_view_issue_title).setText(context.getString(R.string.library_screen_issue_title_downloading))
                    // From now on progress broadcasts redraw this row until another downloading
                    // row is bound.
                    interestedProgressWheelParent = holder.itemView
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(0.6f)
                    // Progress held for a different issue is replaced with a fresh 0 of 100, so
                    // this row never shows another issue's percentage.
                    if (progressDetails?.issueId != thisIssueObject.id) {
                        progressDetails = CurrentIssueProgressDetails(thisIssueObject.id, 0, 100)
                    }
                    // Draws the progress held right now; later values arrive via
                    // onIssueDownloadProgressed.
                    updateProgressBar(holder.itemView)
                }
                Issue.DownloadStatus.UPDATE_NEEDED -> {
                    // UPDATE is ready and needs user interaction
                    // UPDATE the content object
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_update)
                    buttonTextColor = R.color.libraryButtonInteractText
                    buttonColor = R.color.libraryButtonInteract
                    broadcastString = "updateIssue"

                    // The wheel is zeroed and then hidden, so it starts from 0 if it is shown
                    // again later.
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    progressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(1.0f)
                }
                Issue.DownloadStatus.QUEUED_UPDATE -> {
                    // Waiting to download an update
                    // CANCEL the update
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_queued)
                    buttonTextColor = R.color.libraryButtonWaitText
                    buttonColor = R.color.libraryButtonWait
                    broadcastString = "cancelIssueUpdate"
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<TextView>(R.id.tv_cover_view_issue_title).setText(context.getString(R.string.library_screen_issue_title_queued))
                    progressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(0.6f)
                }
                Issue.DownloadStatus.CANCELLING_UPDATE -> {
                    // Update is being cancelled
                    // DISABLE CANCEL button while operation is being cancelled
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_cancelling)
                    buttonTextColor = R.color.libraryButtonWaitText
                    buttonColor = R.color.libraryButtonWait
                    // An empty broadcast string makes setupButtons clear the click listener, so
                    // the button does nothing while cancelling.
                    broadcastString = "" // do not set behaviour onClick
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    progressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(0.6f)
                }
                Issue.DownloadStatus.UNZIPPING_UPDATE -> {
                    // Preparing to unzip update
                    // DISABLE CANCEL button while update is unzipping
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_unzipping)
                    buttonTextColor = R.color.libraryButtonWaitText
                    buttonColor = R.color.libraryButtonWait
                    // No click action while unzipping.
                    broadcastString = "" // do not set behaviour onClick
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(1.0f)
                }
                // A failed update offers only a retry, sent as "retryIssueUpdate".
                Issue.DownloadStatus.FAILED_UPDATE -> {
                    // Update has failed
                    // Retry ONLY
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_failed)
                    buttonTextColor = R.color.libraryButtonWaitText
                    buttonColor = R.color.libraryButtonWait
                    broadcastString = "retryIssueUpdate"
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(1.0f)
                }

                Issue.DownloadStatus.PREPARING -> {
                    // Issue download is being prepared
                    // CANCEL button
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_preparing)
                    buttonTextColor = R.color.libraryButtonWaitText
                    buttonColor = R.color.libraryButtonWait
                    // Plain downloads are cancelled with "cancelIssueDownload", updates with
                    // "cancelIssueUpdate".
                    broadcastString = "cancelIssueDownload"
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(0.6f)
                }

                Issue.DownloadStatus.QUEUED -> {
                    // Issue download has been queued
                    // CANCEL button
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_queued)
                    buttonTextColor = R.color.libraryButtonWaitText
                    buttonColor = R.color.libraryButtonWait
                    broadcastString = "cancelIssueDownload"
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<TextView>(R.id.tv_cover_view_issue_title).setText(context.getString(R.string.library_screen_issue_title_queued))
                    progressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(0.6f)
                }

                // Same progress handling as DOWNLOADING_UPDATE, but the cancel action targets the
                // download.
                Issue.DownloadStatus.DOWNLOADING -> {
                    // Actively downloading
                    // CANCEL button
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_downloading)
                    buttonTextColor = R.color.libraryButtonWaitText
                    buttonColor = R.color.libraryButtonWait
                    broadcastString = "cancelIssueDownload"
                    holder.itemView.findViewById<TextView>(R.id.tv_cover_view_issue_title).setText(context.getString(R.string.library_screen_issue_title_downloading))
                    interestedProgressWheelParent = holder.itemView
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(0.6f)
                    // A different or missing progress issue resets to 0 of 100 for this issue.
                    if (progressDetails?.issueId != thisIssueObject.id) {
                        progressDetails = CurrentIssueProgressDetails(thisIssueObject.id, 0, 100)
                    }
                    updateProgressBar(holder.itemView)
                }
                Issue.DownloadStatus.UNZIPPING -> {
                    // Unzipping download
                    // DISABLE CANCEL button while unzip is in progress
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_unzipping)
                    buttonTextColor = R.color.libraryButtonWaitText
                    buttonColor = R.color.libraryButtonWait
                    broadcastString = "" // do not set behaviour onClick
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    progressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(0.6f)
                }
                // Only a finished download gets the "openIssue" action.
                Issue.DownloadStatus.DOWNLOADED -> {
                    // Downloaded, open object
                    // OPEN button
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_open)
                    buttonTextColor = R.color.libraryButtonInteractText
                    buttonColor = R.color.libraryButtonInteract
                    broadcastString = "openIssue"

                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    progressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(1.0f)
                }
                Issue.DownloadStatus.CANCELLING -> {
                    // Issue download is being cancelled
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_cancelling)
                    buttonTextColor = R.color.libraryButtonWaitText
                    buttonColor = R.color.libraryButtonWait
                    // While a download is cancelling the button stays clickable and sends
                    // "cancelIssueUpdate".
                    broadcastString = "cancelIssueUpdate"
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    progressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(0.6f)
                }
                Issue.DownloadStatus.FAILED -> {
                    // Download has failed
                    // RETRY ONLY
                    typeToUse = ButtonType.OUTLINE
                    buttonText = context.getString(R.string.library_tab_action_button_failed)
                    // A failed download uses the system colours, while a failed update uses the
                    // wait colours.
                    buttonTextColor = R.color.libraryButtonSystemText
                    buttonColor = R.color.libraryButtonSystem
                    broadcastString = "retryDownloadIssue"
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    progressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(1.0f)
                }

                else -> {
                    // Issue download has neither started nor finished.
                    // Hide progress bar
                    progressBar?.visibility = View.INVISIBLE
                    // Reached for any download state not listed above, such as one that has
                    // neither started nor finished.
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                        .setAlpha(1.0f)

                    // Free is checked before the format, so a free issue always shows the free
                    // download button whatever its legacy type.
                    if (thisIssueObject.free) {
                        // Free issue
                        typeToUse = ButtonType.SOLID
                        buttonText = context.getString(R.string.library_tab_action_button_free)
                        buttonTextColor = R.color.libraryButtonBuyText
                        buttonColor = R.color.libraryButtonBuy
                        broadcastString = "downloadIssue"


                    } else {
                        // Owned, non-free issues that have not been downloaded pick their button
                        // from the format.
                        when (thisIssueObject.legacyType) {
                            Issue.PdfFormat.STREAMING -> {
                                // Owned streaming issue
                                // DOWNLOAD
                                typeToUse = ButtonType.OUTLINE
                                buttonText = context.getString(R.string.library_tab_action_button_download)
                                buttonTextColor = R.color.libraryButtonInteractText
                                buttonColor = R.color.libraryButtonInteract
                                broadcastString = "downloadIssue"

                            }
                            Issue.PdfFormat.NON_STREAMING -> {
                                // Owned non-streaming issue
                                // DOWNLOAD
                                typeToUse = ButtonType.OUTLINE
                                buttonText = context.getString(R.string.library_tab_action_button_download)
                                buttonTextColor = R.color.libraryButtonInteractText
                                buttonColor = R.color.libraryButtonInteract
                                broadcastString = "downloadIssue"

                            }
                            Issue.PdfFormat.PDF_ONLY -> {

                                // Active but unsupported issue
                                // DISABLED -- UNSUPPORTED
                                typeToUse = ButtonType.OUTLINE
                                // PDF_ONLY still gets a click action, "unsupportedIssue", so the
                                // tap can be answered elsewhere.
                                buttonText = context.getString(R.string.library_tab_action_button_unsupported)
                                buttonTextColor = R.color.libraryButtonInteractText
                                buttonColor = R.color.libraryButtonInteract
                                broadcastString = "unsupportedIssue"
                            }
                            else -> {
                                // Cannot find display status - catchall for exceptions
                                // DISABLED -- UNSUPPORTED
                                typeToUse = ButtonType.SOLID
                                // Any other or missing format falls back to the same
                                // "unsupportedIssue" action with the system colours.
                                buttonText = context.getString(R.string.library_tab_action_button_no_zeus_id)
                                buttonTextColor = R.color.libraryButtonSystemText
                                buttonColor = R.color.libraryButtonSystem
                                broadcastString = "unsupportedIssue"
                            }
                        }

                    }
                }
            }
        } else {
            // Unowned, non-free issues never show download progress.
            progressBar?.visibility = View.INVISIBLE

            when (thisIssueObject.legacyType) {
                Issue.PdfFormat.STREAMING -> {
                    // Active, unowned streaming issue
                    // BUY
                    typeToUse = ButtonType.SOLID
                    // With no price tag the button reads "Buy".
                    buttonText = thisIssueObject.priceTag ?: "Buy"
                    buttonTextColor = R.color.libraryButtonBuyText
                    buttonColor = R.color.libraryButtonBuy
                    broadcastString = "purchaseSingle"
                }
                Issue.PdfFormat.NON_STREAMING -> {
                    // Active, unowned non-streaming issue
                    // BUY
                    typeToUse = ButtonType.SOLID
                    buttonText = thisIssueObject.priceTag ?: "Buy"
                    buttonTextColor = R.color.libraryButtonBuyText
                    buttonColor = R.color.libraryButtonBuy
                    broadcastString = "purchaseSingle"
                }
                Issue.PdfFormat.PDF_ONLY -> {
                    // Active but unsupported issue
                    // DISABLED -- UNSUPPORTED
                    typeToUse = ButtonType.SOLID
                    buttonText = context.getString(R.string.library_tab_action_button_unsupported)
                    buttonTextColor = R.color.libraryButtonSystemText
                    buttonColor = R.color.libraryButtonSystem
                    broadcastString = "unsupportedIssue"
                }
                else -> {
                    // Cannot find display status - catchall for exceptions
                    // DISABLED -- UNSUPPORTED
                    typeToUse = ButtonType.SOLID
                    buttonText = context.getString(R.string.library_tab_action_button_no_zeus_id)
                    buttonTextColor = R.color.libraryButtonSystemText
                    buttonColor = R.color.libraryButtonSystem
                    broadcastString = "unsupportedIssue"
                }
            }
        }

        // Setup the button, icon, and text
        setupButtons(
            buttonOne,
            buttonTwo,
            typeToUse,
            buttonTextColor,
            buttonColor,
            buttonText,
            broadcastString,
            thisIssueObject.id
        )
    }

    /**
     * Help method for removing a progress wheel if gone out of context.
     * @param View : View in which the wheel is being displayed.
     * @param String : id of the library entry which triggered the request.
     */
    private fun setProgressBarToZero(itemView: View, issueId: String) {
        // Looked up again because callers pass only the item view.
        val progressBar = itemView.findViewById<CircularProgressBar>(R.id.prg_wheel)

        // Only a wheel tagged with this issue's id is reset, so a view already rebound to another
        // issue is left alone.
        if (progressBar != null && progressBar.tag == issueId) {
            // A max of 100 with progress 0 is the same empty state a new download starts from.
            progressBar.max = 100f
            progressBar.setProgressWithoutAnimation(0f)
        }
    }

    /**
     * Method for telling the recycler to listen for download progress.
     */
    private fun updateProgressBar(view: View) {

        // With no held progress nothing changes, and the wheel keeps its last state.
        if (progressDetails != null) {
            // Only apply progress if not null
            val progressBar = view.findViewById<CircularProgressBar>(R.id.prg_wheel)
            if (progressBar != null) {
                    // Check if item's progress bar is the one that should be updated
                    if (progressBar.tag == progressDetails!!.issueId) {
                        // Tag matches
                        progressBar.visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                            .setAlpha(0.6f)
                        // Shows the rounded percentage in place of the title, for example "42%".
                        view.findViewById<TextView>(R.id.tv_cover_view_issue_title).setText(progressDetails!!.getProgressPercentage().toString() + "%")
                        Log.i(
                            TAG,
                            "Update progress bar: " + progressDetails!!.progress + " of " + progressDetails!!.total + " completed (" + progressDetails!!.getProgressPercentage() + "%)"
                        )
                        // Update values for the current view
                        progressBar.max = progressDetails!!.total.toFloat()
                        // Max is set to total before the progress is animated, so progress is
                        // drawn as a share of total; for example 150 of 200 fills three quarters.
                        progressBar.setProgressWithAnimation(progressDetails!!.progress.toFloat())

                    } else {
                        // Do nothing, this is not the holder item being updated
                    }
                }
            }

    }

    /**
     * Anything that is not landscape, including an undefined orientation, counts as portrait.
     */
    private fun getCurrentOrientation(): Int {
        val resources: Resources = context.getResources()
        val currentOrientation =  when (resources.getConfiguration().orientation)  {
            Configuration.ORIENTATION_LANDSCAPE -> Configuration.ORIENTATION_LANDSCAPE
            else -> Configuration.ORIENTATION_PORTRAIT
        }
        return currentOrientation
    }

    /**
     * Method for creating analytics payloads upon a cover view tap.
     * @param String : id of the library entry tapped.
     */
    private fun broadcastCoverTap(objId: String) {
        // Create Intent
        val intent = Intent("coverTap")
        // Listeners get the issue id under "issueId", the same key the action buttons use.
        intent.putExtra("issueId", objId)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

        // Create analytics object
        val desiredContentObject: ContentObject? = DatabaseController(databaseService).getContentObject(objId)
        // A missing content object or title is logged as "no-title".
        val title : String = desiredContentObject?.title ?: "no-title"

        // The title goes into the analytics metadata under key 9, the same key the button taps
        // use.
        val map = mapOf(9 to title)
        FabricEventLogger.getInstance(context).logAction("Component - Library", "Issue cover tapped", null, map)
    }

    /**
     * Sets a click listener that dispatches the given broadcast for the issue and logs the download tap.
     * @param String : String flag representing the Broadcast to dispatch
     * @param String : id of the library entry.
     */
    private fun View.downloadIconSetup(broadcastString: String, thisId: String) {
        // With an empty broadcast string no listener is set, and any listener set earlier stays on
        // the view.
        if (broadcastString.isNotEmpty()) {
            setOnClickListener {
                val intent = Intent(broadcastString)
                intent.putExtra("issueId", thisId)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                val desiredContentObject: ContentObject? = DatabaseController(databaseService).getContentObject(thisId)
                val title: String = desiredContentObject?.title ?: "no-title"

                val map = mapOf(9 to title)
                FabricEventLogger.getInstance(context).logAction("Component - Library", "Download button tapped", null, map)
            }
        }
    }

    /**
     * Method for defining the setup of the download + button.
     * @param Button : First button on the action
     * @param Button : Second actionable button
     * @param ButtonType : Whether it is an ENUM of type SOLID or OUTLINE
     * @param R.color : Colour pointer to use for text
     * @param R.color : Colour pointer to use for the button
     * @param String : Text to display in the button
     * @param String : String flag representing the Broadcast to dispatch
     * @param String : id of the library entry that triggered the setup flag.
     */
    private fun setupButtons(solidButton: Button, outlineButton: Button, typeToUse: ButtonType, buttonTextColor: Int, buttonColor: Int, buttonText: String, broadcastString: String, issueId: String) {
        // Button one is always the one to use
        // Button two is always the one to hide

        val button1: Button = when(typeToUse) {
            // The button that is shown: outline for OUTLINE, solid otherwise.
            ButtonType.OUTLINE -> outlineButton
            else -> solidButton
        }
        // The other button, which is hidden at the end of this method.
        val button2 : Button = when(typeToUse) {
            ButtonType.SOLID -> outlineButton
            else -> solidButton
        }

        button1.text = buttonText
        // buttonTextColor and buttonColor are colour resource ids, not colour values.
        button1.setTextColor(button1.resources.getColor(buttonTextColor))

        // Only the outline button is cast to MaterialButton; the layout must provide a
        // MaterialButton for that id or the cast fails.
        if (typeToUse == ButtonType.OUTLINE) {
            (button1 as MaterialButton).strokeColor = ColorStateList.valueOf(button1.resources.getColor(buttonColor))
        } else {

            // Before Lollipop the solid button gets a flat background colour instead of a tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                button1.backgroundTintList = ContextCompat.getColorStateList(button1.context, buttonColor)
            } else {
                button1.setBackgroundColor(ContextCompat.getColor(button1.context, buttonColor))
            }

        }

        // Holders are recycled, so the listener is always replaced or cleared; an old action from
        // another issue never stays on the button.
        if (broadcastString.isNotEmpty()) {
            button1.setOnClickListener {

                // Get desired title from id
                val desiredContentObject: ContentObject? =
                    DatabaseController(databaseService).getContentObject(issueId)
                val title: String = desiredContentObject?.title ?: "no-title"

                // Configure analytics payload
                val metadata: Map<Int, String> = mapOf(9 to title)

                // Only buy, download, update and open taps are logged here; other actions are
                // broadcast without analytics.
                when (broadcastString) {
                    "purchaseSingle" -> {
                        FabricEventLogger
                            .getInstance(context)
                            .logAction(
                                "Component - Library",
                                "Buy button tapped",
                                "Buy $buttonText",
                                metadata
                            )
                    }
                    "downloadIssue" -> {
                        FabricEventLogger
                            .getInstance(context)
                            .logAction(
                                "Component - Library",
                                "Download button tapped",
                                null,
                                metadata
                            )
                    }
                    "updateIssue" -> {
                        FabricEventLogger
                            .getInstance(context)
                            .logAction(
                                "Component - Library",
                                "Update button tapped",
                                null,
                                metadata
                            )
                    }
                    "openIssue" -> {
                        FabricEventLogger
                            .getInstance(context)
                            .logAction(
                                "Component - Library",
                                "Open button tapped",
                                null,
                                metadata
                            )
                    }
                    else -> {

                    }
                }
                // The broadcast goes out after the analytics call, with the issue id under
                // "issueId".
                val intent = Intent(broadcastString)
                intent.putExtra("issueId", issueId)
                LocalBroadcastManager.getInstance(it.context).sendBroadcast(intent)
            }
        } else {
            button1.setOnClickListener(null)
        }

        // The long click is set in every state and always consumes the event; it broadcasts only
        // in debug builds.
        button1.setOnLongClickListener {
            if(BuildConfig.DEBUG) {
                // Other intents
                val intent = Intent("purchaseSingle")
                // Debug broadcasts put the id under "objectId", not "issueId".
                intent.putExtra("objectId", issueId)

                // Any action not listed keeps the "purchaseSingle" action the intent was made
                // with; buy and open both go to the reader.
                when (broadcastString) {
                    "purchaseSingle" -> {
                        intent.action =
                            Broadcasts.BROADCAST_OPEN_ISSUE
                    }
                    "downloadIssue" -> {
                        intent.action = "downloadIssue"
                    }
                    "retryDownloadIssue" -> {
                        intent.action = "retryDownloadIssue"
                    }
                    "retryIssueUpdate" -> {
                        intent.action = "retryIssueUpdate"
                    }
                    "cancelIssueDownload" -> {
                        intent.action =
                            "cancelIssueDownload"
                    }
                    "cancelIssueUpdate" -> {
                        intent.action =
                            "cancelIssueUpdate"
                    }
                    "openIssue" -> {
                        intent.action = Broadcasts.BROADCAST_OPEN_ISSUE
                    }
                }
                LocalBroadcastManager.getInstance(it.context).sendBroadcast(intent)
            }
            true
        }

        // Show active button and hide inactive button
        button1.visibility = View.VISIBLE
        // INVISIBLE rather than GONE, so the hidden button still takes up its space in the layout.
        button2.visibility = View.INVISIBLE
    }


    /**
     * Method for updating the view when something triggers an invalidation of the carousel.
     * @param MarketingCarousel
     */
    private fun setupCarousel(carousel: MarketingCarousel) {

        // Set the carousel to only display in portrait
        if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the carousel is hidden even if it has items.
            carousel.visibility = View.GONE
        } else {
            // Setup carousel view
            if (this.carouselItems.isNotEmpty()) {
                carousel.visibility = View.VISIBLE

                // An existing carousel adapter gets the new items in place, so the page listener
                // is added only once, when the adapter is first created.
                if (carousel.adapter != null) {
                    // Switch the dataset if carousel exists
                    (carousel.adapter as MarketingCarouselPagerAdapter).switchDataset(this.carouselItems)
                } else {
                    this.marketingAdapter = MarketingCarouselPagerAdapter(this.context, this.carouselItems)
                    carousel.adapter = this.marketingAdapter
                    // For example, with 4 items this starts at page 400; 400 % 4 = 0, so the first
                    // item shows and there are pages to swipe back through.
                    carousel.currentItem = this.carouselItems.count() * 100 //set adapter to be some high starting position
                    carousel.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) { /*Not handling*/ }
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { /*Not handling*/ }
                        override fun onPageSelected(position: Int) {
                            // Maps the large page number back to an item; with 4 items, page 401
                            // is item 1. An emptied list is handed to the carousel's adapter
                            // too (below), so the carousel stops paging and this is not reached.
                            var realPosition = position % carouselItems.size
                            // The logged label is the deep link, else the link, else an empty
                            // string.
                            var title: String? = carouselItems[realPosition].adaptDeepLink ?: carouselItems[realPosition].link ?: ""
                            var action = carouselItems[realPosition].action
                            // For a "buy" slide the link is used to look up an issue, and its
                            // content title is logged instead of the link when found.
                            if (!action.isNullOrBlank() && action == "buy" && !title.isNullOrBlank()){
                                val buyIssue = DatabaseController(databaseService).getIssue(null, title, null)
                                val buyObject = if (buyIssue != null) { DatabaseController(databaseService).getContentObject(buyIssue.id) } else { null }
                                if (buyObject != null) title = buyObject.title
                            }
                            // The slide's index within the items is logged as its order.
                            FabricEventLogger.getInstance(context).logAction("Component - Carousel", "Slide shown", title, value = realPosition.toLong())
                        }
                    })
                }
            } else {
                // Hide the carousel view if there is no content to display there
                carousel.visibility = View.GONE
                (carousel.adapter as? MarketingCarouselPagerAdapter)?.switchDataset(this.carouselItems)
            }
        }
    }

    /**
     * Method for updating the dataset and setting off invalidation of the library adapter.
     * @param List<LibraryAdapterGridObject>
     */
    fun onNewData(newDataSet : List<LibraryAdapterGridObject>) {
        // The whole list is replaced, so every row is rebound, including the header.
        dataset.clear()
        dataset.addAll(newDataSet)

        notifyDataSetChanged()
    }

    /**
     * Method for updating a specific object in the dataset.
     * @param contentObject : specific object we want to update.
     */
    fun updateObjectInDataset(contentObject: LibraryAdapterGridObject) {
        for (i in dataset.indices) {
            if (dataset[i].id == contentObject.id) {
                // If already preparing, don't process this interaction
                if (dataset[i].downloadStatus == contentObject.downloadStatus && contentObject.downloadStatus == Issue.DownloadStatus.PREPARING) {
                    return
                }

                // Update object in dataset
                dataset[i] = contentObject

                // The adapter position is the dataset index + 1 because of the header row.
                notifyItemChanged(i+1)
                // Only the first entry with a matching id is replaced; an id not in the list
                // changes nothing.
                return
            }
        }
    }


    /**
     * Applies a change of subscription state to the carousel items.
     * Subscribers do not see the subscribe page item.
     * @param Boolean : Whether the user is an active subscriber.
     */
    private fun onSubscriptionStatusModified(isSubscriber: Boolean) {
        //Return if the subscription status does not actually change
        if (this.isActivelySubscribed == isSubscriber) return

        // Forward the new subscription status to any other UI interactions
        this.isActivelySubscribed = isSubscriber

        // Set the carousel items
        this.carouselItems = if (this.isActivelySubscribed) {
            // On becoming a subscriber the current list is filtered; on losing it the full list is
            // reloaded from storage, since the filtered list no longer has the subscribe item.
            carouselItems.filter { it.action != "subscribePage" }
        } else {DatabaseController(databaseService).getCarouselItems() }

        // Reload the carousel data
        marketingAdapter?.carouselItems = this.carouselItems
        // Only the carousel adapter is refreshed; the header row itself is not rebound.
        marketingAdapter?.notifyDataSetChanged()
    }

    private fun onIssueDownloadProgressed(intent: Intent) {
        // A broadcast without an issue id is ignored.
        val issueId = intent.getStringExtra("issueId") ?: return

        // Missing total and remaining both default to 1, giving 0 progress of 1.
        val total: Int = intent.getIntExtra("total", 1)
        val remaining: Int = intent.getIntExtra("remaining", 1)
        // Progress is what is done: for example total 200 and remaining 50 give 150 of 200, shown
        // as 75%.
        val progress: Int = total - remaining

        // The newest broadcast replaces the held progress even for a different issue.
        progressDetails = CurrentIssueProgressDetails(issueId, progress, total)

        // Only the last downloading row is redrawn; other rows pick up the progress when next
        // bound.
        interestedProgressWheelParent?.let {
            updateProgressBar(it)
        }
    }
}
