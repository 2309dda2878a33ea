/*
 * Shows the library's issues as a grid, built from the local database through DatabaseController
 * and kept current by local broadcasts. createDataset joins issues, content objects and products
 * into LibraryAdapterGridObject rows. createAndUpdateAdapterDataset hands those rows to the
 * adapter and records their ids in issueIdsToShow, while refreshIssues and refreshIssuePrices
 * patch single rows where they can. lastFilter is the shared state that carries the chosen filter
 * across refreshes. onCreate registers the receiver and restores download progress before the view
 * exists, so onViewCreated can pass it to the adapter, and onSaveInstanceState writes that
 * progress back.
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
import com.google.android.material.tabs.TabLayout
import java.util.Locale
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.InterfaceFeed
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.LibraryAdapterGridObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.CurrentIssueProgressDetails
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.LibraryStorefrontRecyclerAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomRecyclerView

class StorefrontLibraryTabFragment : StorefrontFragment() {
	companion object {
		/**
		 * Bundle keys written in onSaveInstanceState and read in onCreate; progress is restored
		 * from the Bundle only when all three are present.
		 */
		var STATE_CURRENT_ISSUE_ID = "currentIssueId"
			private set
		var STATE_PROGRESS = "currentIssueProgress"
			private set
		var STATE_TOTAL = "currentIssueTotal"
			private set

		val TAG = "Fabric." + StorefrontLibraryTabFragment::class.java.simpleName

		/**
		 * Only the tab's title, url and display type travel in the arguments; the type's toString
		 * is lower-cased with the default locale, so a value printing as "GRID" is stored as
		 * "grid".
		 */
		fun newInstance(tab: StorefrontTab): StorefrontLibraryTabFragment {
			val fragment = StorefrontLibraryTabFragment()
			val arguments = Bundle()

			arguments.putString("storefrontTabTitle", tab.title)
			arguments.putString("storefrontTabType", tab.displayType.toString().toLowerCase(Locale.getDefault()))
			arguments.putString("storefrontTabUrl", tab.url)

			fragment.arguments = arguments

			return fragment
		}
	}

	private lateinit var recycler: CustomRecyclerView
	/**
	 * Assigned in onViewCreated, so nothing may touch it before the view is created.
	 */
	lateinit var adapter: LibraryStorefrontRecyclerAdapter
	private lateinit var broadcastReceiver: BroadcastReceiver

	private val databaseService = RealmDatabaseService()

	private var currentProgressDetails: CurrentIssueProgressDetails? = null

	/**
	 * Ids of the rows last pushed by createAndUpdateAdapterDataset; refreshIssues checks it to
	 * decide whether a single-row update is enough.
	 */
	private var issueIdsToShow: MutableList<String> = mutableListOf() // issues currently shown

	/**
	 * onViewCreated overwrites this with the "all" string resource. Any value matching neither the
	 * owned nor the specials resource falls through to the non-special query.
	 */
	private var lastFilter = "all"


	/**
	 * A null filter reuses lastFilter, so feed refreshes keep the current filter. The id list,
	 * newest publish date first and limited to NON_STREAMING or STREAMING issues, fixes row order.
	 * Per-id maps then gather title, thumbnail and order from content objects; free, owned, status
	 * and format from issues; and price tags through each unowned issue's product sku.
	 */
	private fun createDataset(desiredFilter: String? = null): MutableList<LibraryAdapterGridObject> {

		val dataset = mutableMapOf<String, String>()
		val thumbnails = mutableMapOf<String, String?>()
		val isOwned = mutableMapOf<String, Boolean>()
		val isFree = mutableMapOf<String, Boolean>()
		val prices = mutableMapOf<String, String>()
		val orders = mutableMapOf<String, Long>()

		// Filter

		val thisFilter = desiredFilter ?: lastFilter

		// keeps the filter the same when receiving new data from the feed
		Log.i(TAG, "Changing issueDataset filter to '$thisFilter')")
		if (thisFilter != lastFilter) {
			lastFilter = thisFilter
		}
		val ownedFilterActive = getString(R.string.library_Screen_issue_filter_owned) == thisFilter
		val specialsFilterActive = getString(R.string.library_screen_issue_filter_specials) == thisFilter
		// Seconds since the epoch, the unit passed as publishedBefore.
		val nowDate = System.currentTimeMillis() / 1000


		// Get which IDs are of issues

		val allIssuesList = when {
			// The owned query does not restrict the special flag, but the default branch asks for
			// special = false, so "all" excludes specials.
			ownedFilterActive -> {
				DatabaseController(databaseService).getIssues(owned = true, publishedBefore = nowDate, sortDescending = "publishDate")
			}
			specialsFilterActive -> {
				DatabaseController(databaseService).getIssues(special = true, publishedBefore = nowDate, sortDescending = "publishDate")
			}
			else -> {
				DatabaseController(databaseService).getIssues(special = false, publishedBefore = nowDate, sortDescending = "publishDate")
			}
		}.filter { (it.legacyType == Issue.PdfFormat.NON_STREAMING) or (it.legacyType == Issue.PdfFormat.STREAMING) }.map { it.id }


		// Get issue details from content objects

		val contentObjects = DatabaseController(databaseService).getContentObjects(allIssuesList)


		// An issue without a content object gets no orders entry and is therefore dropped from the
		// result.
		contentObjects.forEach {

			dataset[it.id] = it.title
			// Only non-null thumbnails are stored; a missing key reads back as null when the row
			// is built.
			it.thumbnail?.apply { thumbnails[it.id] = it.thumbnail }
			orders[it.id] = it.order.toLong()

		}


		// Get which ones are owned or free from the ones we're showing

		val products = mutableMapOf<String, String?>()
		val productSkusToShow: MutableList<String?> = mutableListOf()
		val downloadStatus = mutableMapOf<String, Issue.DownloadStatus?>()
		val pdfFormats = mutableMapOf<String, Issue.PdfFormat?>()

		// Get data on owned status and SKUs of issues

		val issues = DatabaseController(databaseService).getIssues().filter { allIssuesList.contains(it.id) }

		issues.forEach {

			pdfFormats[it.id] = it.legacyType

			// Free is tested first, so an issue that is both free and owned is recorded only as
			// free and its owned flag later defaults to false. Unowned, non-free issues get no
			// download status and are the only ones whose sku is collected for pricing.
			when {
				it.free -> {

					isFree[it.id] = true
					downloadStatus[it.id] = it.downloadStatus

				}
				it.owned -> {

					isOwned[it.id] = true
					downloadStatus[it.id] = it.downloadStatus

				}
				else -> {

					isOwned[it.id] = false
					products[it.id] = it.productSku
					productSkusToShow.add(it.productSku)
				}
			}
		}

		// Get prices of unowned products based on this list


		val productList = DatabaseController(databaseService).getProducts()


		// Products without a price tag leave no entry. A row's price goes through products[id], so
		// free and owned rows always get a null price.
		productList.filter { it.productSku in productSkusToShow}.forEach { if(it.priceTag != null) { prices[it.productSku] = it.priceTag!! } }

		// Return list of LibraryAdapterGridObjects

		val finalGridObjectsList: MutableList<LibraryAdapterGridObject> = mutableListOf()

		allIssuesList.forEach {
			// Rows follow allIssuesList order, which is publish date descending; the order value
			// is carried into the row, not used to sort here.
			orders[it]?.let { order ->
				finalGridObjectsList.add(
						LibraryAdapterGridObject(
								title = dataset[it],
								thumbnail = thumbnails[it],
								owned = isOwned[it] ?: false,
								free = isFree[it] ?: false,
								downloadStatus = downloadStatus[it],
								legacyType = pdfFormats[it],
								priceTag = prices[products[it]],
								id = it,
								order = order))
			}
		}
		return finalGridObjectsList
	}


	/**
	 * Rebuilds one row for in-place updates and returns null when no content object exists. A
	 * missing issue record yields free and owned false and null status, type and price. Unlike
	 * createDataset, it applies no filter or format check, and free and owned can both be true.
	 */
	private fun createSingleLibraryGridObject(objectId: String): LibraryAdapterGridObject? {
		val singleObject = DatabaseController(databaseService).getContentObject(objectId)
		return if (singleObject != null) {

			val issue = DatabaseController(databaseService).getIssue(objectId)
			LibraryAdapterGridObject(
					id = objectId,
					thumbnail = singleObject.thumbnail,
					title = singleObject.title,
					free = issue?.free ?: false,
					owned = issue?.owned ?: false,
					downloadStatus = issue?.downloadStatus,
					legacyType = issue?.legacyType,
					priceTag = issue?.productSku?.let { DatabaseController(databaseService).getProduct(sku = it)?.priceTag },
					order = singleObject.order.toLong())
		}
		else {
			null
		}
	}

	/**
	 * Columns per row from the screen size class and orientation; below API 17, or for an
	 * undefined size class, it stays 2. Multi-window and full-screen portrait give 2 for small or
	 * normal screens and 3 for large or xlarge. Full-screen landscape gives 4 up to large and 5
	 * for xlarge. For example, a large tablet in landscape gets 4 columns full screen but 3 in
	 * split screen.
	 */
	private fun getSpanCount(isMultiWindow: Boolean): Int {
		var spanCount = 2 // 2 items per row for small screens
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The mask keeps only the size-class bits of screenLayout.
			val screenLayout = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
			val orientation = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
			if (isMultiWindow) {
				// Portrait mode.
				if (orientation) {
					if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL || screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
						spanCount = 2
					} else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
						spanCount = 3
					}
				} else { // Landscape mode.
					if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL || screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
						spanCount = 2
					} else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
						spanCount = 3
					}
				}
			} else {
				// Portrait mode.
				if (orientation) {
					if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL || screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
						spanCount = 2
					} else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
						spanCount = 3
					}
				} else { // Landscape mode.
					if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL || screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL || screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
						spanCount = 4
					} else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
						spanCount = 5
					}
				}
			}
		}
		return spanCount
	}

	/**
	 * Selects the tab in tl_filter whose text equals the "filter" extra, so tl_filter must be
	 * found under the recycler view. If no tab matches, nothing changes; a null tab text is
	 * compared as the string "null".
	 */
	fun changeTab(intent: Intent) {
		val filter = intent.getStringExtra("filter")
		Log.e(TAG, "Trying to change tab to: $filter")

		val tabLayout = recycler.findViewById<TabLayout>(R.id.tl_filter)
		for (i in 0 until tabLayout.tabCount) {
			if ("${tabLayout.getTabAt(i)?.text}" == filter) {

				tabLayout.getTabAt(i)?.select()

			}
		}
	}


	/**
	 * The dataset is computed first, then issueIdsToShow is replaced, then the adapter receives
	 * the rows, so single-row checks always match what the adapter was last given.
	 */
	fun createAndUpdateAdapterDataset(desiredFilter: String? = null) {

		val dataset = createDataset(desiredFilter)
		Log.v(TAG, "Updating to new issueDataset (length ${issueIdsToShow.count()})")
		issueIdsToShow = dataset.map { it.id }.toMutableList() // updates list to reflect current show issues
		adapter.onNewData(dataset)
	}


	/**
	 * Uses the current lastFilter to find the newest downloaded issue. firstOrNull on the
	 * publish-date-descending list picks the first match. When nothing matches, it logs the
	 * problem and sends a snackbar instead.
	 */
	fun invalidateLatest() {
		val ownedFilterActive = getString(R.string.library_Screen_issue_filter_owned) == lastFilter
		val specialsFilterActive = getString(R.string.library_screen_issue_filter_specials) == lastFilter
		val nowDate = System.currentTimeMillis() / 1000

		val allIssues =
				when {
					ownedFilterActive -> {
						DatabaseController(databaseService).getIssues(owned = true, publishedBefore = nowDate, sortDescending = "publishDate", downloadStatus = listOf(Issue.DownloadStatus.DOWNLOADED))
								.filter { (it.legacyType == Issue.PdfFormat.NON_STREAMING) or (it.legacyType == Issue.PdfFormat.STREAMING) }
					}
					specialsFilterActive -> {
						DatabaseController(databaseService).getIssues(special = true, publishedBefore = nowDate, sortDescending = "publishDate", downloadStatus = listOf(Issue.DownloadStatus.DOWNLOADED))
								.filter { (it.legacyType == Issue.PdfFormat.NON_STREAMING) or (it.legacyType == Issue.PdfFormat.STREAMING) }
					}
					else -> {
						DatabaseController(databaseService).getIssues(special = false, publishedBefore = nowDate, sortDescending = "publishDate", downloadStatus = listOf(Issue.DownloadStatus.DOWNLOADED))
								.filter { (it.legacyType == Issue.PdfFormat.NON_STREAMING) or (it.legacyType == Issue.PdfFormat.STREAMING) }
					}
				}

		val issue = allIssues.firstOrNull { (it.legacyType == Issue.PdfFormat.NON_STREAMING) or (it.legacyType == Issue.PdfFormat.STREAMING) }

		if (issue == null) {
			Log.w(TAG, "Could not find a downloaded issue in '$lastFilter'")
			showSnackbar("Could not find a downloaded issue in '$lastFilter'")
		} else {
			invalidateSingleIssue(issue)
		}

	}


	/**
	 * Sets the issue's legacyUrl and its content object's thumbnail to fixed strings, choosing the
	 * pair by whether the format is STREAMING, and saves both. The issue update happens even
	 * without a content object. The feed details, preference, snackbar and full refresh follow
	 * only when a content object was found.
	 */
	private fun invalidateSingleIssue(issue: Issue) {

		Log.i(TAG, "Long click on issue ${issue.id}")


		val oldIssueUrl = "http://cdn-streaming.example/magazine-a/december-2019-171220191248/manifest-171220191248.json"
		val oldIssueZipUrl = "http://cdn-archive.example/magazine-b/december-2019/live/1572533746_3Z9_issue.zip"

		val oldIssueImage = "http://images.example/magazine-b/december-2019/live/1572528539_ETu_cover-portrait.jpg"
		val oldIssueZipImage = "http://images.example/magazine-a/december-2019/live/1576586789_fSe_cover.jpg"

		val brokenImage: String
		val oldIssueLink: String

		if (issue.legacyType == Issue.PdfFormat.STREAMING) {
			oldIssueLink = oldIssueUrl
			brokenImage = oldIssueZipImage
		} else {
			oldIssueLink = oldIssueZipUrl
			brokenImage = oldIssueImage
		}

		issue.legacyUrl = oldIssueLink

		DatabaseController(databaseService).updateIssue(issue)
		val issueContentObject = DatabaseController(databaseService).getContentObject(issue.id)

		issueContentObject?.let {
			it.thumbnail = brokenImage
			DatabaseController(databaseService).addContentObject(it)
		}

		if (issueContentObject != null) {
			// Stores feed details with lastChecked 0 and checksum "X", replacing whatever was
			// stored before.
			val dummyInterfaceFeed = InterfaceFeed(lastChecked = 0, checksum = "X")
			DatabaseController(databaseService).setInterfaceFeedDetails(dummyInterfaceFeed)
			DatabaseController(databaseService).setStringPreference("notifiedOfCleartextBug", "X")

			showSnackbar("Modified ${issueContentObject.title} to use old issue zips. Swipe down to update the feed")
			Log.i(TAG, "Invalidated ${issueContentObject.title}.")
			refreshIssues()
		}
	}


	@Suppress("unused_parameter")
	private fun longClickIssue(issueId: String) {
	}

	/**
	 * Sends a local "showSnackbar" broadcast carrying the text in "genericSnackbarMessage"; when
	 * the fragment has no context, the message is dropped.
	 */
	private fun showSnackbar(message: String) {
		val intentSnackbar = Intent()
		intentSnackbar.action = "showSnackbar"
		intentSnackbar.putExtra("genericSnackbarMessage", message)
		context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intentSnackbar) }
	}


	private fun updateSingleObjectInAdapterDataset(thisObject: LibraryAdapterGridObject) {
		adapter.updateObjectInDataset(thisObject)
	}


	/**
	 * Builds and registers the receiver before super.onCreate. Dispatch needs both a non-null
	 * intent and a non-null context. "issueModified" passes its intent on so refreshIssues can try
	 * a single-row update.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {

		broadcastReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context?, data: Intent?) {
				data?.let {
					context?.let {
						when (data.action) {
							"pricesModified" -> refreshIssuePrices(data)
							"issueModified" -> refreshIssues(data)
							"broadcastIssueFilterTabTapped" -> createAndUpdateAdapterDataset(data.getStringExtra("filter"))
							"broadcastFilterChangeTab" -> changeTab(data)
							"onFeedRefresh" -> refreshContent()
							"invalidateLatestIssueOnCurrentScreen" -> invalidateLatest()
							"longclickIssue" -> {
								data.getStringExtra("issueId")?.let { longClickIssue(it) }
							}
						}
					}
				}
			}
		}

		// Each action is registered as its own IntentFilter on the same receiver; this list must
		// stay in step with the when branches above.
		val receivers = listOf("pricesModified", "issueModified",
				"broadcastIssueFilterTabTapped",
				"broadcastFilterChangeTab", "onFeedRefresh",
				"invalidateLatestIssueOnCurrentScreen",
				"longclickIssue")

		// If there is no activity yet, no action is registered and none of these broadcasts reach
		// this fragment.
		activity?.applicationContext?.let { context ->
			receivers.forEach {

				LocalBroadcastManager.getInstance(context)
						.registerReceiver(broadcastReceiver, IntentFilter(it))

			}
		}


		// Check to see if there's a saved download progress to show

		if (savedInstanceState != null) {
			Log.i(TAG + "XYZ", "Getting saved instance state details")
			// Kotlin's Boolean and does not short-circuit, so all three key checks run. A null id
			// leaves currentProgressDetails null, and the database fallback below takes over.
			if (savedInstanceState.containsKey(STATE_CURRENT_ISSUE_ID) and
					savedInstanceState.containsKey(STATE_PROGRESS) and
					savedInstanceState.containsKey(STATE_TOTAL)) {
				Log.i(TAG + "XYZ", "Building progress from saved state details")
				val id = savedInstanceState.getString(STATE_CURRENT_ISSUE_ID)
				val progress = savedInstanceState.getInt(STATE_PROGRESS)
				val total = savedInstanceState.getInt(STATE_TOTAL)
				if (id != null) {
					currentProgressDetails = CurrentIssueProgressDetails(id, progress, total)
				}

			}
		}

		// Fallback to stored preferences. Missing values become "" and -1, which fail the check.
		// Matching values are cleared right after use, so one saved progress is restored once: for
		// example, id "abc", progress 40 and total 100 become the details, then the preferences
		// reset to "", -1, -1.
		if (currentProgressDetails == null) {
			Log.i(TAG + "XYZ", "No progress details from saved state, checking database")

			val databaseController = DatabaseController(databaseService)
			// checkIfInitialised runs on a fresh RealmDatabaseService with the context before any
			// preference is read.
			context?.let { DatabaseController(RealmDatabaseService()).checkIfInitialised(it) }

			val savedId = databaseController.getStringPreference("activeDownloadId")?: ""
			val savedProgress = databaseController.getLongPreference("activeDownloadProgress")?.toInt()?: -1
			val savedTotal = databaseController.getLongPreference("activeDownloadTotal")?.toInt()?: -1

			if (savedId.isNotBlank() && savedProgress >= 0 && savedTotal >= 0) {
				Log.i(TAG + "XYZ", "Building progress details from database")
				currentProgressDetails = CurrentIssueProgressDetails(savedId, savedProgress, savedTotal)
				databaseController.setStringPreference("activeDownloadId", "")
				databaseController.setLongPreference("activeDownloadProgress", -1)
				databaseController.setLongPreference("activeDownloadTotal", -1)
			} else {
				Log.i(TAG + "XYZ", "No progress details in database")
			}
		}

		super.onCreate(savedInstanceState)
	}



	override fun onCreateView(
			inflater: LayoutInflater, container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_storefront_library_tab_view, container, false)
	}

	/**
	 * Unregisters through the application context, matching onCreate. Because activity is asserted
	 * non-null, the fragment must still be attached here.
	 */
	override fun onDestroy() {
		super.onDestroy()
		LocalBroadcastManager.getInstance(activity!!.applicationContext).unregisterReceiver(broadcastReceiver)
	}

	/**
	 * Saves progress to both the Bundle and the preferences. onCreate prefers the Bundle and reads
	 * the preferences only when the Bundle lacks it.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		val details = adapter.progressDetails
		if (details != null) {

			Log.i(TAG + "XYZ", "Saving current progress to saved state")

			outState.putString(STATE_CURRENT_ISSUE_ID, details.issueId)
			outState.putInt(STATE_PROGRESS, details.progress)
			outState.putInt(STATE_TOTAL, details.total)

			val databaseController = DatabaseController(databaseService)
			Log.i(TAG + "XYZ", "Saving current progress to database")

			databaseController.setStringPreference("activeDownloadId", details.issueId)
			databaseController.setLongPreference("activeDownloadProgress", details.progress.toLong())
			databaseController.setLongPreference("activeDownloadTotal", details.total.toLong())
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// An empty filter is not null, so it matches neither owned nor specials and gives the
		// non-special list; lastFilter is reset to the "all" resource further down.
		val initialData = createDataset("")

		Log.d(TAG, "Creating library view with an initial issueDataset of ${initialData.size} with fragment manager")

		val isMultiWindow =
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && this.activity?.isInMultiWindowMode == true

		// context!! requires the fragment to be attached. Stable ids let the RecyclerView match
		// rows by id when onNewData swaps the dataset.
		adapter = LibraryStorefrontRecyclerAdapter(context!!, childFragmentManager, initialData, currentProgressDetails)
		adapter.setHasStableIds(true)

		val spanCount = getSpanCount(isMultiWindow)
		val layoutManager = GridLayoutManager(context, spanCount)
		// View type 1 spans the whole row and every other type takes one cell; with 4 columns, a
		// type-1 item occupies all 4.
		layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				return if (adapter.getItemViewType(position) == 1) {
					spanCount
				} else {
					1
				}
			}
		}
		layoutManager.isItemPrefetchEnabled = true
		recycler = view.findViewById(R.id.gv_issues)
		// Kept equal to the layout manager's span count.
		recycler.maxSpan = spanCount
		recycler.layoutManager = layoutManager
		recycler.adapter = adapter

		recycler.setHasFixedSize(true)


		// Set after the initial dataset, so later refreshes with a null filter use the "all"
		// filter.
		lastFilter = getString(R.string.library_screen_issue_filter_all) // reflects the default choice of filter

		Log.v(TAG, "- View created.")
	}




	/**
	 * A feed refresh always rebuilds the full dataset under the current filter.
	 */
	override fun refreshContent() {
		Log.d(TAG, "Reloading content...")
		refreshIssues()
	}



	/**
	 * Handles "pricesModified". "skuArray" takes precedence over "sku". Each sku is mapped to its
	 * issue, and that issue's row is rebuilt and updated in place; skus without an issue or
	 * content object are skipped, and a null intent does nothing.
	 */
	fun refreshIssuePrices(intent: Intent? = null) {

		if (intent?.hasExtra("skuArray") == true) {
			val skuArray = intent.getStringArrayExtra("skuArray")
			if (skuArray != null) {

				Log.d(TAG, "Refreshing ${skuArray.count()} multiple issue prices")

				skuArray.forEach { thisSku ->
					val thisIssue = DatabaseController(databaseService).getIssue(productSku = thisSku)

					if (thisIssue != null) {
						val thisObject = createSingleLibraryGridObject(thisIssue.id)
						if (thisObject != null) {
							updateSingleObjectInAdapterDataset(thisObject)
						}
					}
				}
			}
		} else if (intent?.hasExtra("sku") == true) {
			Log.d(TAG, "Refreshing single issue price")

			val thisSku = intent.getStringExtra("sku")
			if (thisSku != null) {

				val thisIssue = DatabaseController(databaseService).getIssue(productSku = thisSku)

				if (thisIssue != null) {
					val thisObject = createSingleLibraryGridObject(thisIssue.id)
					if (thisObject != null) {
						updateSingleObjectInAdapterDataset(thisObject)
					}
				}
			}
		}
	}

	/**
	 * Patches one row only when the intent names an issueId that is currently shown and a row can
	 * be built for it. Otherwise, including a null intent from refreshContent or
	 * invalidateSingleIssue, or an id hidden by the current filter, the whole dataset is rebuilt.
	 */
	fun refreshIssues(intent: Intent? = null) {
		var refreshed = false // if we've refreshed a single issue

		if (intent != null) {
			if (intent.hasExtra("issueId")) {
				val issueId = intent.getStringExtra("issueId")

				if (issueId != null) {
					if (issueIdsToShow.contains(issueId)) {
						// ^ checks this issue is currently shown

						createSingleLibraryGridObject(issueId)?.let {
							refreshed = true
							updateSingleObjectInAdapterDataset(it)
						}
					}
				}
			}
		}
		if (!refreshed) {
			createAndUpdateAdapterDataset()
		}
	}



}
