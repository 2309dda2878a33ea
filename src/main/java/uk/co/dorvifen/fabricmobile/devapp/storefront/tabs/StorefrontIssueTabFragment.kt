/*
 * Shows an issue's contents as a grid tab whose column count depends on screen size and
 * orientation. onCreate works out three span widths and registers a local broadcast receiver.
 * onCreateView loads content from the Realm-backed database and binds it to a grid whose span
 * lookup reads those widths. onDestroy unregisters the receiver. Because onCreate runs before
 * onCreateView, the widths are set before the grid asks for span sizes.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import java.util.Locale
import kotlin.math.min
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.IssueStorefrontRecyclerAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomRecyclerView

class StorefrontIssueTabFragment: StorefrontFragment() {
    /**
     * Created once and kept across view recreation; the span lookup reads item view types from it.
     */
    var issueGridAdapter: IssueStorefrontRecyclerAdapter? = null
    /**
     * Span widths for article items, section items and the full row; all three keep their default
     * of 2 when defineSpanSizes runs below JELLY_BEAN_MR1.
     */
    var mArticleSpanWidth = 2
    var mSectionSpanWidth = 2
    var mMaximumSpanWidth = 2
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    private lateinit var broadcastReceiver: BroadcastReceiver

    companion object {
        val TAG =  "Fabric." + StorefrontIssueTabFragment::class.java.simpleName
        /**
         * Builds the fragment with the tab's title, lowercased display type and URL in its
         * arguments bundle, which Android restores when it recreates the fragment.
         */
        fun newInstance(tab: StorefrontTab): StorefrontIssueTabFragment {
            with(StorefrontIssueTabFragment()) {
                arguments = Bundle().apply {
                    putString("storefrontTabTitle", tab.title)
                    putString("storefrontTabType", tab.displayType.toString().toLowerCase(Locale.getDefault()))
                    putString("storefrontTabUrl", tab.url)
                }
                return this
            }
        }
    }

    /**
     * Large screens give 2, extra-large screens 3 and all others 1, and landscape doubles that.
     * For example, an extra-large landscape screen gives a maximum and section width of 6 and an
     * article width of min(6, 1) = 1, so six articles share a row.
     */
    private fun defineSpanSizes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val screenSpan = when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_LARGE -> 2
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> 3
                else -> 1
            }
            mMaximumSpanWidth = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenSpan * 2
            } else {
                screenSpan
            }

            mSectionSpanWidth = mMaximumSpanWidth
            mArticleSpanWidth = min(mSectionSpanWidth, 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        defineSpanSizes()
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && context != null) {
                    when (intent.action) {
                        "onFeedRefresh" -> refreshContent()
                    }
                }
            }
        }
        val broadcastIntents = listOf(
                "onFeedRefresh"
        )
        broadcastIntents.forEach {
            // One registration per action, all on the same receiver; onDestroy removes every one
            // with a single unregisterReceiver call.
            LocalBroadcastManager.getInstance(activity!!.applicationContext).registerReceiver(broadcastReceiver,
                    IntentFilter(it)
            )
        }
    }

    override fun onDestroy() {
        context?.let {
            LocalBroadcastManager.getInstance(it.applicationContext).unregisterReceiver(broadcastReceiver)
        }
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val recyclerView = inflater.inflate(R.layout.fragment_storefront_issue_tab_view, container, false)

        // The id of the first object from getContentObjects(null, false) drives a second query;
        // when the first query returns nothing, the bare inflated layout is returned with no
        // adapter or layout manager.
        DatabaseController(databaseService).getContentObjects(null, false).firstOrNull()?.let {
            val issueDataset = DatabaseController(databaseService).getContentObjects(it.id, true).toMutableList()
            Log.d(TAG, "Creating issue view storefront with initial issueDataset size of ${issueDataset.size}")
            // An adapter from an earlier view is kept, so the freshly loaded issueDataset is used
            // only the first time.
            if (issueGridAdapter == null) {
                issueGridAdapter = IssueStorefrontRecyclerAdapter(context!!, childFragmentManager, issueDataset)
            }

            with(recyclerView.findViewById<CustomRecyclerView>(R.id.gv_articles)) {
                isNestedScrollingEnabled = false

                activity?.applicationContext?.let {
                    // The column count equals mMaximumSpanWidth, so the lookup's full-row case
                    // fills a row exactly and never asks for more spans than exist.
                    with(GridLayoutManager(activity!!.applicationContext, mMaximumSpanWidth)) {
                        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                // Articles and sections use their own span widths; everything else spans the full row
                                val itemType = issueGridAdapter?.getItemViewType(position)
                                // A null adapter gives a null type, which falls to the full-row
                                // case.
                                return when {
                                    itemType == 7 -> mArticleSpanWidth
                                    itemType == 8 -> mSectionSpanWidth
                                    else -> mMaximumSpanWidth
                                }
                            }
                        }
                        layoutManager = this
                    }

                    adapter = issueGridAdapter
                    setHasFixedSize(true)
                }
            }
            Log.v(TAG, "- View created.")
            return recyclerView
        }

        return recyclerView
    }

    override fun refreshContent() {
        Log.d(TAG, "Reloading content...")
    }
}
