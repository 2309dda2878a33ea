/*
 * Shows a grid of apps read from a JSON feed, each marked with whether it is installed on the
 * device. refreshContent shows a loading overlay, waits 200 ms and fetches the feed through
 * WebServiceController. On success it passes the array to onData and fades the overlay out. onData
 * turns each entry into a MoreFromUsApp and installs a new grid adapter, using the column count
 * that onCreateView set. The first load starts from onViewCreated, and later loads come from local
 * broadcasts registered in onCreate and removed in onDestroy.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.MoreFromUsApp
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.managers.getStringOrNull
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.MoreFromUsRecyclerAdapter

class StorefrontNativeMoreFromUsFragment: StorefrontFragment() {
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * A single web service shared by every request this fragment makes.
     */
    internal val service : VolleyWebService = VolleyWebService()
    /**
     * Column count; calculateMaximumSpan replaces it in onCreateView, which always runs before
     * onData can find a view.
     */
    private var spanSize: Int = 2

    companion object {
        val TAG = "Fabric." + StorefrontNativeMoreFromUsFragment::class.java.simpleName

        /**
         * getPackageInfo throws NameNotFoundException for a package that is not installed, which
         * maps to false; a null PackageManager also gives false.
         */
        fun isPackageInstalled(appId: String, pm: PackageManager?): Boolean {
            if (pm == null) {
                return false
            }
            return try {
                pm.getPackageInfo(appId, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        fun newInstance(tab: StorefrontTab): StorefrontNativeMoreFromUsFragment {
            with(StorefrontNativeMoreFromUsFragment()) {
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
     * All six string fields must be present, or a nested let yields null and control reaches the
     * final return null. The returns inside the lambdas leave the whole function, since let is
     * inline. A cover that fails to parse as a URL is logged and the entry is dropped.
     */
    private fun buildAppFromMoreFromUsJsonObject(thisItem: JSONObject, pm: PackageManager?): MoreFromUsApp? {
        getStringOrNull(thisItem, "friendlyName")?.let { friendlyName ->
            getStringOrNull(thisItem, "appId")?.let { appId ->
                getStringOrNull(thisItem, "storeLink")?.let { storeLink ->
                    getStringOrNull(thisItem, "title")?.let { title ->
                        getStringOrNull(thisItem, "description")?.let { description ->
                            getStringOrNull(thisItem, "cover")?.let { cover ->
                                val imageUrl = try {
                                    URL(cover)
                                } catch (e: MalformedURLException) {
                                    Log.w(TAG, "Malformed URL for $friendlyName")
                                    return null
                                }

                                return  MoreFromUsApp(appId, friendlyName, storeLink, title, description, imageUrl, isPackageInstalled(appId, pm))
                            }
                        }
                    }
                }
            }
        }

        return null
    }

    /**
     * Columns by screen size and orientation: for example, large portrait gives 3, extra-large
     * landscape gives 5 and an undefined size gives 1. Below JELLY_BEAN_MR1 the result is 2.
     */
    private fun calculateMaximumSpan(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val screenLayoutSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                when (screenLayoutSize) {
                    Configuration.SCREENLAYOUT_SIZE_SMALL -> 3
                    Configuration.SCREENLAYOUT_SIZE_NORMAL -> 4
                    Configuration.SCREENLAYOUT_SIZE_LARGE -> 4
                    Configuration.SCREENLAYOUT_SIZE_XLARGE -> 5
                    else -> 1
                }
            } else {
                when (screenLayoutSize) {
                    Configuration.SCREENLAYOUT_SIZE_SMALL -> 2
                    Configuration.SCREENLAYOUT_SIZE_NORMAL -> 2
                    Configuration.SCREENLAYOUT_SIZE_LARGE -> 3
                    Configuration.SCREENLAYOUT_SIZE_XLARGE -> 4
                    else -> 1
                }
            }
        }
        return 2
    }

    /**
     * A null or empty array leaves the list empty, and entries that fail validation are skipped,
     * so the grid may hold fewer apps than the array has entries.
     */
    fun onData(jsonArray: JSONArray?) {
        val apps: MutableList<MoreFromUsApp> = mutableListOf()
        // Read once per call; when the fragment is detached it is null and every app is marked not
        // installed.
        val pm = context?.packageManager

        jsonArray?.let { items ->
            if (items.length() > 0) {
                (0 until items.length()).forEach {  i ->
                    buildAppFromMoreFromUsJsonObject(items[i] as JSONObject, pm)?.let {
                        apps.add(it)
                    }
                }
            }
        }

        // A callback that arrives after the view has been destroyed does nothing. An empty or
        // null array still installs an adapter, which shows an empty grid.
        view?.findViewById<RecyclerView>(R.id.rv_more_from_us)?.let { rv ->
            with(rv) {
                isNestedScrollingEnabled = false
                activity?.applicationContext?.let {
                    // Each call replaces the layout manager and adapter instead of updating the
                    // old adapter.
                    layoutManager = GridLayoutManager(activity!!.applicationContext, spanSize)
                    adapter = MoreFromUsRecyclerAdapter(apps)
                    setHasFixedSize(true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both actions lead to the same reload.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && context != null) {
                    when (intent.action) {
                        "onFeedRefresh" -> refreshContent()
                        "refreshWebViews" -> refreshContent()
                    }
                }
            }
        }

        val broadcastIntents = listOf(
                "onFeedRefresh",
                "refreshWebViews"
        )

        broadcastIntents.forEach {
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
        // Recomputed on each view creation, so a rotation that recreates the view picks up the new
        // orientation's column count.
        spanSize = calculateMaximumSpan()
        return inflater.inflate(R.layout.fragment_storefront_native_more_from_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // refreshContent does nothing without a view, so the first load starts here and not in
        // onCreate.
        refreshContent()
    }

    override fun refreshContent() {
        view?.findViewById<ConstraintLayout>(R.id.cl_native_more_from_us_loading_layout)?.let { layout ->
            layout.findViewById<ProgressBar>(R.id.pb_more_from_us_progress)?.let {
                it.visibility = ProgressBar.VISIBLE
            }

            // Resets the overlay to opaque, since an earlier successful load faded it to alpha 0.
            layout.alpha = 1f

            layout.context?.getString(R.string.more_from_us_json_feed_url)?.let { feedUrl ->
                if (feedUrl.isNotBlank()) {
                    val jsonUrl = feedUrl + "com.example.app"
                    // The request starts 200 ms after the overlay is shown.
                    layout.postDelayed( {
                        WebServiceController(service).getJsonArray(jsonUrl) { array ->
                            if (array != null) {
                                onData(array)
                                // Fades the overlay to transparent over 500 ms, speeding up
                                // towards the end; the overlay stays in the layout.
                                layout.animate()
                                .alpha(0f)
                                .setDuration(500)
                                .setInterpolator(AccelerateInterpolator()).start()

                                layout.findViewById<ProgressBar>(R.id.pb_more_from_us_progress)?.let {
                                    it.visibility = ProgressBar.INVISIBLE
                                }
                            } else {
                                // On a null array the overlay and spinner stay shown, and the grid
                                // keeps its earlier contents.
                                Log.e(TAG, "Problems fetching more from us feed")
                            }
                        }
                    }, 200)
                }
            }
        }
    }
}
