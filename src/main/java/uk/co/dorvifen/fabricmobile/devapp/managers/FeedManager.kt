/*
 * Fetches the app's interface feed over the network and turns its JSON into database records:
 * carousel and footer items, dynamic screens, product inventory, the subscription page, storefront
 * tabs and, through SFIS feeds and a superfeed, content objects, issues and sections. readFeeds
 * starts a background thread that checks connectivity and requests the main feed. Each web
 * response callback hands its JSON to the next parser, and the carousel, SFIS and superfeed
 * requests are themselves issued from inside those callbacks. SHA-1 checksums of feed text, kept
 * in the database, let an unchanged main feed or SFIS feed skip part of the work. Results reach
 * the rest of the app only through local broadcasts naming completion, failure or lack of
 * connection.
 */
package uk.co.dorvifen.fabricmobile.devapp.managers

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService

import kotlin.concurrent.thread
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ArticleContentType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel
import uk.co.dorvifen.fabricmobile.devapp.data.models.Article
import uk.co.dorvifen.fabricmobile.devapp.data.models.CarouselItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.FooterItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.InterfaceFeed
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.Section
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController

/**
 * Holds one web service and one database service; every WebServiceController and
 * DatabaseController created in its methods wraps one of these two shared instances.
 */
class FeedManager {
    private val service = VolleyWebService()
    /**
     * Internal rather than private, so code outside this class in the same module can reach the
     * same database service.
     */
    internal val databaseService = RealmDatabaseService()

    internal var feedReaderThreadPool: ExecutorService? = null

    /**
     * Starts at 1 and is replaced in init, so it is only ever 1 or 2.
     */
    internal var maxThreads: Int = 1

    init {
        // Set the number of threads dynamically depending on the number of available cores
        val processors = Runtime.getRuntime().availableProcessors()
        // Clamps the core count into 1..2; for example 8 cores give 2, and 1 core gives 1.
        maxThreads = processors.coerceIn(1, 2)
        Log.i(TAG, "Setting max threads to $maxThreads (available processing cores: ${Runtime.getRuntime().availableProcessors()})")
    }

    /**
     * Sends two broadcasts in order: a generic "FinishedReadingFeed" with no extras, then a
     * refresh-ended broadcast whose action tells receivers whether stored data changed.
     */
    internal fun broadcastCompletion(c: Context, hasChanges: Boolean) {
        // Send a broadcast notification to the main activity
        val broadcastIntent = Intent()
        broadcastIntent.action = "FinishedReadingFeed"
        LocalBroadcastManager.getInstance(c).sendBroadcast(broadcastIntent)

        val finishRefreshingIntent = Intent()

        // For example, parseFeedFromAdapt passes true when the interface feed's checksum differed
        // or a refresh was forced, and parseSfisFeed passes false when it skips an unchanged feed.
        if (hasChanges) {
            finishRefreshingIntent.action = "finishedRefreshing"
        } else {
            finishRefreshingIntent.action = "finishedRefreshingNoChanges"
        }

        // Send the broadcast
        LocalBroadcastManager.getInstance(c).sendBroadcast(finishRefreshingIntent)
    }

    /**
     * Only sends "NoConnection"; no "FinishedReadingFeed" or refresh-ended broadcast follows, so
     * receivers must treat this action as the end of the read on its own.
     */
    private fun broadcastConnectionProblem(c: Context) {
        // Connection problem. Send a broadcast notification to the main activity
        Log.v(TAG, "Connection problem. Sending broadcast...")
        val broadcastIntent = Intent()
        broadcastIntent.action = "NoConnection"
        LocalBroadcastManager.getInstance(c).sendBroadcast(broadcastIntent)
    }

    /**
     * Shares the "FinishedReadingFeed" action with broadcastCompletion, but only this broadcast
     * carries the "error" and "url" extras, which is how a receiver can tell failure from success.
     */
    private fun broadcastFailure(c: Context, errorString: String, url: String) {
        // Send a broadcast notification to the main activity
        Log.v(TAG, "Failed to get feeds. Sending broadcast...")
        val broadcastIntent = Intent()
        broadcastIntent.putExtra("error", errorString)
        broadcastIntent.putExtra("url", url)
        broadcastIntent.action = "FinishedReadingFeed"
        LocalBroadcastManager.getInstance(c).sendBroadcast(broadcastIntent)
        // Ends the storefront's refresh: nothing was read, so nothing changed
        LocalBroadcastManager.getInstance(c).sendBroadcast(Intent("finishedRefreshingNoChanges"))
    }

    /**
     * Hashes the UTF-8 bytes of the feed text with SHA-1 and returns the digest as lowercase hex;
     * the result is only ever compared with earlier results of this same method.
     */
    internal fun createChecksumForFeed(feed: String): String {
        val md = MessageDigest.getInstance("SHA1")
        md.update(feed.toByteArray())
        val digest = md.digest()
        val hexString = StringBuffer()
        for (aDigest in digest) {
            // Each byte is masked to 0..255 and written without zero padding, so byte 0x0A becomes
            // "a" rather than "0a" and the string is between 20 and 40 characters long.
            hexString.append(Integer.toHexString(0xFF and aDigest.toInt()))
        }

        return hexString.toString()
    }

    /**
     * Rounds to the given number of decimals using the default locale, so 1.5 with 2 digits gives
     * "1.50" (or "1,50" where a comma is the decimal separator); it is used only for log output.
     */
    private fun format(value: Double, digits: Int): String {
        return String.format("%." + digits + "f", value)
    }

    /**
     * Accepts "image" either as a plain URL string or as an object of per-device URLs; any other
     * value type, or a missing key, yields null.
     */
    private fun getThumbnailFromJson(j: JSONObject): String? {
        if (j.has("image")) {
            val obj = j.get("image")
            if (obj is String) {
                return obj
            } else if (obj is JSONObject) {
                // The phone URL wins; the tablet URL is used only when the phone one is absent.
                var url = getStringOrNull(obj, "phone")
                if (url == null) {
                    url = getStringOrNull(obj, "tablet")
                }

                return url
            }
        }

        return null
    }

    private fun parseArticle(j: JSONObject) {
        val id = getStringOrNull(j, "id") ?: return
        val contentTypeStr = getStringOrNull(j, "format") ?: return

        val contentType = ArticleContentType.fromString(contentTypeStr.uppercase(Locale.getDefault())) ?: return

        val contentObject = j.getJSONObject("content") ?: return
        val url = getStringOrNull(contentObject, "url") ?: return

        val article = Article(id, contentType, url)
        DatabaseController(databaseService).addArticle(article)

        if (j.has("children") && !j.isNull("children")) {
            Log.w(TAG, "Article has children..?")
        }
    }

    /**
     * Rebuilds both the carousel and the footer lists from one "carouselmedia" array and replaces
     * the stored lists wholesale, so entries absent from the feed disappear from the database.
     */
    private fun parseCarouselJson(jsonFeed: JSONObject) {

        val carouselItems = mutableListOf<CarouselItem>()
        val footerItems = mutableListOf<FooterItem>()

        // A feed without the array stores two empty lists, clearing whatever carousel and footer
        // items were saved before.
        if (!jsonFeed.has(JSON_KEY_CAROUSEL_MEDIA)) {
            DatabaseController(databaseService).setFooterItems(footerItems)
            DatabaseController(databaseService).setCarouselItems(carouselItems)

            return
        }

        val arr = jsonFeed.getJSONArray(JSON_KEY_CAROUSEL_MEDIA)

        val len = arr.length()
        for (i in 0 until len) {
            val obj = arr.getJSONObject(i)
            // Entries without a link or a timestamp are dropped from both lists, since both item
            // types need them.
            val urlLabel = getStringOrNull(obj, "link") ?: continue
            val timestamp = getStringOrNull(obj, "timestamp") ?: continue

            // toLong throws NumberFormatException for a non-numeric timestamp, which aborts the
            // whole parse before either list is saved.
            val dateCreated = timestamp.toLong()
            val carouselType = CarouselItem.CarouselType.IMAGE

            val actionLabel = getStringOrNull(obj, "action")
            val adaptDeeplink = getStringOrNull(obj, "adaptdeeplink")

            // Parse body items (separate from footer items)
            if (obj.has("filepath") || obj.has("filepathphone")) {
                // An entry that has "filepathphone" but no "filepath" hits this continue, which
                // also skips its footer fields, so it adds neither a carousel item nor a footer
                // item.
                val filepath = getStringOrNull(obj, "filepath") ?: continue
                val filepathPhoneOrNull = getStringOrNull(obj, "filepathphone")

                // If the phone-specific filepath isn't set, just use the correctly-sized file
                val filepathPhone = filepathPhoneOrNull ?: filepath

                carouselItems.add(CarouselItem(
                        carouselType,
                        actionLabel,
                        urlLabel,
                        filepath,
                        filepathPhone,
                        dateCreated,
                        adaptDeeplink))
            }

            // Now parse and add the footer items
            if (obj.has("footerpath") || obj.has("footerpathphone")) {
                // One media entry can yield both a carousel item and a footer item, sharing its
                // action, link, timestamp and deeplink.
                val filepath = getStringOrNull(obj, "footerpath") ?: continue
                val filepathPhoneOrNull = getStringOrNull(obj, "footerpathphone")

                // If the phone-specific filepath isn't set, just use the correctly-sized file
                val filepathPhone = filepathPhoneOrNull ?: filepath

                footerItems.add(FooterItem(
                        actionLabel,
                        urlLabel,
                        filepath,
                        filepathPhone,
                        dateCreated,
                        adaptDeeplink))
            }
        }

        // Now save them to the database
        DatabaseController(databaseService).setCarouselItems(carouselItems)
        DatabaseController(databaseService).setFooterItems(footerItems)
    }

    /**
     * Builds a ContentObject only when every required field parses; any missing id, unknown type,
     * missing access block, unknown access or visibility level, missing title or missing order
     * returns null, and saveObject then drops the whole subtree.
     */
    private fun parseContentObject(j: JSONObject, parent: String?, root: String?): ContentObject? {

        val id = getStringOrNull(j, "id") ?: return null
        // Locale.ROOT keeps upper-casing independent of the device language, so for example
        // "issue" always becomes "ISSUE" before the enum lookup.
        val type = getStringOrNull(j, "type")?.uppercase(Locale.ROOT) ?: return null

        val typeRaw = ContentObjectType.fromString(type) ?: return null

        val access = j.optJSONObject("access") ?: return null

        // Both access levels must be present and must map to known enum values after upper-casing;
        // otherwise the object is rejected.
        val accessibleBy = AccessLevel.fromString(getStringOrNull(access, "accessibleBy")?.uppercase(Locale.ROOT) ?: return null) ?: return null
        val visibleTo = VisibilityLevel.fromString(getStringOrNull(access, "visibleTo")?.uppercase(Locale.ROOT) ?: return null) ?: return null

        val content = j.optJSONObject("content") ?: return null

        val title = getStringOrNull(content, "title") ?: return null

        // Falls back to "description" only when the "subtitle" key is absent altogether; if the
        // key is present, its value is used even when it yields null.
        val subtitle: String? = if (content.has("subtitle")) {
            getStringOrNull(content, "subtitle")
        } else {
            getStringOrNull(content, "description")
        }

        // "order" is read from the object itself, not from its content block.
        val order = getIntOrNull(j, "order") ?: return null

        val thumbnail = getThumbnailFromJson(content)

        val contentObject = ContentObject(
                id,
                parent,
                root,
                title,
                subtitle,
                accessibleBy,
                visibleTo,
                order,
                thumbnail,
                typeRaw)

        // Return the resulting content object
        return contentObject
    }

    /**
     * Each top-level key becomes a screen id; for example {"offers": {"screen": {...}, "menu":
     * {...}}} yields a screen with id "offers". The whole stored set is replaced by the result.
     */
    private fun parseDynamicScreens(j: JSONObject) {
        val result = mutableListOf<DynamicScreen>()

        val keys = j.keys()
        while (keys.hasNext()) {
            val screenId = keys.next()

            // getJSONObject throws JSONException if any key maps to a value that is not an object,
            // which ends this parse before anything is saved.
            val screen = j.getJSONObject(screenId)

            // Parse a dynamic screen object out
            if (!screen.has("screen") || !screen.has("menu")) {
                continue
            }

            val screenObj = screen.getJSONObject("screen")
            val menuObj = screen.getJSONObject("menu")

            val screenTitle = getStringOrNull(screenObj, "title")
            val menuItemTitle = getStringOrNull(menuObj, "title")

            // Save dynamic screen
            val dynamicScreen = DynamicScreen(screenId, screenTitle, menuItemTitle, screen)
            // Keeps the entire raw screen JSON alongside the two titles, and either title may be
            // null.
            result.add(dynamicScreen)
        }

        // Save results to database
        DatabaseController(databaseService).setDynamicScreens(result)
    }

    /**
     * Main dispatcher for the interface feed. It compares checksums, requests the carousel feed,
     * reparses screens, products and the subscription page only when the feed changed, then always
     * reparses tabs and requests one SFIS feed per grid tab URL. It saves the new checksum last.
     */
    private fun parseFeedFromAdapt(c: Context, feedJson: JSONObject, forceRefresh: Boolean) {
        Log.i(TAG, "Checking checksums before parsing feed from Adapt...")
        val src = feedJson.toString()
        val newChecksum = createChecksumForFeed(src)

        val feedDetails = DatabaseController(databaseService).getInterfaceFeedDetails()
        // On the first run there is no stored checksum, so everything is parsed.
        var shouldCheckProductSubPageAndDynamicScreens = feedDetails == null

        if (feedDetails != null) {
            val lastChecked = feedDetails.lastChecked
            val checksum = feedDetails.checksum

            val elapsedMillis = (System.currentTimeMillis() - lastChecked).toDouble()
            Log.v(TAG, "- Feed last saved: $lastChecked (" + format(elapsedMillis / 1000 / 3600, 2) + " hours ago)")

            // Only check for products/subscription/dynamic screen updates if the checksum differs
            if (checksum != newChecksum || forceRefresh) {
                Log.i(TAG, "- Interface feed checksums differ, or force refresh requested.")
                // forceRefresh causes a full reparse even when the checksums match.
                shouldCheckProductSubPageAndDynamicScreens = true
            } else {
                Log.i(TAG, "- Interface feed checksums match. Not updating dynamic screens, product inventory or subscription page")
            }
        }

        // Returning here also skips saving the new checksum, so the next read compares against the
        // old one.
        if (!feedJson.has("fabricMobile")) {
            Log.e(TAG, "- No fabricMobile object returned from feed")
            broadcastFailure(c, "No fabricMobile object returned from feed.", "")
            return
        }

        val fabricMobile = feedJson.getJSONObject("fabricMobile")

        if (fabricMobile.has("settings")) {
            val settings = fabricMobile.getJSONObject("settings")
            // getString throws JSONException when "carouselUrl" is missing, so a settings block
            // without it ends this method before tabs or the checksum are handled.
            val carouselUrl = settings.getString("carouselUrl")

            // The carousel request always asks for the tablet variant; the phone path variants
            // come from "filepathphone" and "footerpathphone" inside the carousel response.
            val jsonEndpointUrl = "$carouselUrl?platform=android&type=tablet&storefront=2.1"

            WebServiceController(service).getJsonObject(jsonEndpointUrl) { response ->
                if (response == null) {
                    Log.e(TAG, "- Problems getting carousel URL...")
                    broadcastFailure(c, "No JSON returned from feed", carouselUrl)
                    return@getJsonObject
                } else {
                    parseCarouselJson(response)
                }
            }
        }

        // Products are parsed before the subscription page, because parseSubscriptionPage only
        // keeps SKUs that already have a product record.
        if (shouldCheckProductSubPageAndDynamicScreens) {
            if (fabricMobile.has("dynamicScreens")) {
                val dynamicScreens = fabricMobile.getJSONObject("dynamicScreens")
                parseDynamicScreens(dynamicScreens)
            }

            if (fabricMobile.has("productsInventory")) {
                val inventory = fabricMobile.getJSONArray("productsInventory")
                parseProducts(inventory)
            }

            if (fabricMobile.has("subscriptionPage")) {
                val subscriptionPage = fabricMobile.getJSONObject("subscriptionPage")
                parseSubscriptionPage(subscriptionPage)
            }
        }

        // Tabs are parsed on every read, even when the checksums match, because the storefront tab
        // URLs below are read back from the database.
        if (fabricMobile.has("tabs")) {
            val tabs = fabricMobile.getJSONObject("tabs")

            parseTabs(tabs)
        }

        // Download all feed URLs in the store front for now
        val feedUrls = mutableSetOf<String>()
        // The set removes duplicate URLs. parseTabs never stores ARTICLEGRID tabs, so from this
        // feed only cover-grid tabs add URLs here.
        DatabaseController(databaseService).getStorefrontTabs().forEach {
            if (it.displayType == StorefrontTabDisplayType.ARTICLEGRID || it.displayType == StorefrontTabDisplayType.COVERGRID) {
                feedUrls.add(it.url)
            }
        }

        // Each SFIS feed is requested and handled separately; each one that finishes through
        // parseSfisFeed's skip paths or a failed request sends its own end-of-read broadcast, so
        // several can arrive for one read.
        feedUrls.forEach { feedUrl ->
            WebServiceController(service).getJsonObject(feedUrl) { response ->
                if (response == null) {
                    Log.e(TAG, "- Problems getting SFIS feed")
                    broadcastFailure(c, "No JSON returned from feed", feedUrl)
                    return@getJsonObject
                } else {
                    parseSfisFeed(c, response)
                }
            }
        }

        // Save the new checksum
        val newFeedDetails = InterfaceFeed(System.currentTimeMillis(), newChecksum)
        // Written regardless of what the carousel and SFIS requests above return.
        DatabaseController(databaseService).setInterfaceFeedDetails(newFeedDetails)

        // Without a cover-grid tab no SFIS feed ends the reading, so end it here
        if (feedUrls.isEmpty()) {
            // When at least one SFIS URL was requested, this method sends no completion itself and
            // leaves ending the read to the SFIS handling.
            broadcastCompletion(c, shouldCheckProductSubPageAndDynamicScreens)
        }
    }

    /**
     * Turns an "issue" node into an Issue record, merges it with any stored copy while keeping
     * local state, and makes sure its SKU has a product record. "publishDate" and "urlAndroid" are
     * required.
     */
    private fun parseIssue(j: JSONObject) {
        val issueId = getStringOrNull(j, "id") ?: return

        val content = j.getJSONObject("content") ?: return

        // Without a publish date nothing about the issue is saved, although saveObject has already
        // stored its content object.
        val publishDate = getLongOrNull(content, "publishDate") ?: return
        val issue = Issue(issueId, publishDate)

        issue.hidden = getBooleanOrNull(content, "hiddenOnAndroid") ?: false
        issue.free = getBooleanOrNull(content, "isFree") ?: false
        issue.special = getBooleanOrNull(content, "specialIssue") ?: false

        issue.issueDescription = getStringOrNull(content, "description")

        // Prefer the override, then the Android product ID, then the generic product ID
        val overrideAndroidProductId = getStringOrNull(content, "androidProductIdOverride")

        // For example, with "androidProductId" = "a" and "productId" = "p" and no override, the
        // SKU is "a"; with only "productId", it is "p"; with none of the three, it stays null.
        issue.productSku = if (overrideAndroidProductId != null) {
            overrideAndroidProductId
        } else {
            val androidProductId = getStringOrNull(content, "androidProductId")
            if (androidProductId != null) {
                androidProductId
            } else {
                getStringOrNull(content, "productId")
            }
        }

        issue.legacyIssueId = getStringOrNull(content, "zeusIdentifier")
        val issueFriendlyName = getStringOrNull(content, "title") ?: ""

        // Open 'the manager' to everyone if enabled in LMA settings
        if ("com.dorvifen.bbchistorymag" == "lma.themanager") {
            if (DatabaseController(databaseService).getBooleanPreference("lmaTheManagerUnlockAll") == true) {
                Log.i(TAG, "Setting LMA issue to owned")
                issue.owned = true
            }
        }

        // Get see inside images set
        val seeInsideImages = getArrayOrNull(content, "seeInsideImages")
        // The "seeInsideImages" array replaces the default of one thumbnail; an empty array gives
        // an empty screenshot list, and the thumbnail is not used in that case.
        if (seeInsideImages != null) {
            val screenshots = mutableListOf<String>()

            val len = seeInsideImages.length()
            for (i in 0 until len) {
                val artworkUrl = seeInsideImages.getString(i)
                screenshots.add(artworkUrl)
            }

            issue.screenshotUrls = screenshots
        } else {
            // Fall back to using main issue artwork
            val artwork = getThumbnailFromJson(content)
            if (artwork != null) {
                issue.screenshotUrls = listOf(artwork)
            }
        }

        // Get format (PDF)
        val issueFormatStr = getStringOrNull(content, "typeAndroid")
        if (issueFormatStr != null) {
            // Only "streaming" selects streaming; "zip", any other value and a missing key all
            // mean non-streaming.
            issue.legacyType = when (issueFormatStr) {
                "streaming" -> Issue.PdfFormat.STREAMING
                "zip" -> Issue.PdfFormat.NON_STREAMING
                else -> {
                    // Just treat as zipped
                    Issue.PdfFormat.NON_STREAMING
                }
            }
        } else {
            // Treat PDF format as non-streaming
            issue.legacyType = Issue.PdfFormat.NON_STREAMING
        }

        // Required field
        val url = getStringOrNull(content, "urlAndroid") ?: return

        // An issue without "urlAndroid" returns before this line and is never stored, and its
        // product record is not created either.
        issue.legacyUrl = url

        // Check with database; if the issue is already stored, preserve its local state
        val existing = DatabaseController(databaseService).getIssue(issueId)
        // A stored issue is rewritten only when its publish date, SKU, hidden flag or URL changed;
        // changes to other fields, such as the description, title or screenshots, are not saved
        // for issues already stored.
        if (existing == null) {
            DatabaseController(databaseService).addIssue(issue)
        } else {
            // Only update if we've detected updates
            if (existing.publishDate != issue.publishDate || existing.productSku != issue.productSku || existing.hidden != issue.hidden || existing.legacyUrl != issue.legacyUrl) {
                // Preserve ownership, download state, local directory, manifest and reading position
                issue.owned = issue.owned || existing.owned
                // These fields are local state unknown to the feed, so the stored values are
                // copied over; ownership stays true if either record has it.
                issue.downloadStatus = existing.downloadStatus
                issue.legacyRootDirectory = existing.legacyRootDirectory
                issue.legacyManifestFile = existing.legacyManifestFile
                issue.lastOpenedPage = existing.lastOpenedPage

                // Check if the URL has been updated. If so, a downloaded issue needs an update
                if (existing.legacyUrl != issue.legacyUrl) {
                    // For example, a stored issue that is DOWNLOADED from URL A whose feed now
                    // gives URL B becomes UPDATE_NEEDED; an issue that was not downloaded keeps
                    // its stored status.
                    if (existing.downloadStatus == Issue.DownloadStatus.DOWNLOADED) {
                        issue.downloadStatus = Issue.DownloadStatus.UPDATE_NEEDED
                    }
                }

                // Found an update. Now write it to the database
                DatabaseController(databaseService).updateIssue(issue)
            }
        }

        // Add a product record for the issue's SKU if one doesn't exist yet
        val productId = issue.productSku
        // Runs even when the stored issue was not rewritten. It only adds a record and never
        // renames an existing product; the issue title, or "" when missing, becomes the friendly
        // name.
        if (productId != null && productId.isNotEmpty()) {
            val product = DatabaseController(databaseService).getProduct(productId)
            if (product == null) {
                val product2 = PurchasableProduct(productId, PurchasableProductType.INAPPPURCHASE, productFriendlyName = issueFriendlyName)
                DatabaseController(databaseService).addProduct(product2)
            }
        }
    }

    /**
     * Replaces the stored product inventory with every entry that has a SKU and a type of exactly
     * "inapppurchase" or "subscription"; entries failing either check are logged and skipped.
     */
    private fun parseProducts(j: JSONArray) {
        val inventory = mutableListOf<PurchasableProduct>()

        // Add the Vodafone monthly subscription for the triathlon app
        if ("com.dorvifen.bbchistorymag" == "com.alrefen.triathlon") {
            val vodafone = JSONObject()
            vodafone.put("type", "subscription")
            vodafone.put("sku", "com.im.220triathlon.voda.monthly")

            j.put(vodafone)
        }

        Log.i(TAG, "Parsing " + j.length() + " products from JSON...")

        val len = j.length()
        for (i in 0 until len) {
            val productObj = j.getJSONObject(i)
            val sku = getStringOrNull(productObj, "sku")
            if (sku == null) {
                Log.i(TAG, "- null")
                continue
            }

            // Get product type. It can be either a subscription or a single purchase
            val typeStr = getStringOrNull(productObj, "type")
            if (typeStr == null) {
                Log.i(TAG, "- null type")
                continue
            } else {
                Log.i(TAG, "- $sku ($typeStr)")
            }

            // The match is case-sensitive, so "Subscription" counts as an invalid type.
            val type = when (typeStr) {
                "inapppurchase" -> PurchasableProductType.INAPPPURCHASE
                "subscription" -> PurchasableProductType.SUBSCRIPTION

                else -> {
                    Log.w(TAG, "- Product type not set")
                    null
                }
            }

            // Bail if we couldn't get the product type
            if (type == null) {
                Log.i(TAG, "- invalid type")
                continue
            }

            // Legacy wallet ID; ignored when empty or marked 'Do Not Promote'
            val walletIdRaw = getStringOrNull(productObj, "id")
            var walletId: String? = null

            // The "id" field becomes the wallet id unless it is missing, empty or the literal "Do
            // Not Promote", in which case the product is stored with a null wallet id.
            if (walletIdRaw != null) {
                if (walletIdRaw.isNotEmpty() && walletIdRaw != "Do Not Promote") {
                    walletId = walletIdRaw
                }
            }

            val product = PurchasableProduct(sku, type, walletId)
            inventory.add(product)
        }

        DatabaseController(databaseService).setProducts(inventory)
    }

    /**
     * A section needs only its id; its title and other details live in the content object that
     * saveObject stores.
     */
    private fun parseSection(j: JSONObject) {
        val id = getStringOrNull(j, "id") ?: return
        val section = Section(id)
        DatabaseController(databaseService).addSection(section)
    }

    /**
     * Checks an SFIS feed against the last stored SFIS checksum and, when the feed differs,
     * requests its "latest-feed" URL as a JSON array for parseSuperfeed.
     */
    private fun parseSfisFeed(c: Context, jsonFeed: JSONObject) {
        Log.v(TAG, "Parsing SFIS feed...")

        // This early return sends no broadcast, unlike the other exits below.
        if (!jsonFeed.has("latest-feed")) {
            Log.w(TAG, "- SFIS does not have latest feed object...")
            return
        }

        // A single preference key holds the SFIS checksum, so with several SFIS URLs it holds the
        // checksum of whichever feed was fetched last.
        val notifiedOfCleartextBug = DatabaseController(databaseService).getStringPreference("notifiedOfCleartextBug")
        val feedString = jsonFeed.toString()
        val checksum = createChecksumForFeed(feedString)

        // Skip parsing if the checksum matches the stored one
        if (notifiedOfCleartextBug != null && checksum == notifiedOfCleartextBug) {
            Log.i(TAG, "- SFIS checksum equality. Skipping...")

            broadcastCompletion(c, false)
            return
        } else {
            Log.i(TAG, "- SFIS checksum differs.")
        }

        val latestFeedUrl = getStringOrNull(jsonFeed, "latest-feed")

        // The key can exist with a value that getStringOrNull does not return as a string; that
        // case ends the read as unchanged.
        if (latestFeedUrl == null) {
            Log.i(TAG, "- No URL to use for superfeed")
            broadcastCompletion(c, false)
            return
        }

        Log.i(TAG, "- SFIS checksum differs. Now fetching superfeed")

        // The superfeed is always requested with the minimal=true query.
        val feedUrl = "$latestFeedUrl?minimal=true"
        WebServiceController(service).getJsonArray(feedUrl) { array ->
            if (array == null) {
                // Failure
                Log.e(TAG, "Got problems...")
                broadcastFailure(c, "No JSON returned from feed", latestFeedUrl)
                return@getJsonArray
            }

            // Success
            DatabaseController(databaseService).setStringPreference("notifiedOfCleartextBug", checksum)
            // The checksum is stored as soon as the array arrives, before parsing, so a later read
            // skips this feed even if the parse that follows does not finish.
            parseSuperfeed(c, array)
        }
    }

    /**
     * Rebuilds the stored subscription page from the feed and renames the matching stored
     * products. "issuesPublishedPerYear" and a "products" array are required; without either, the
     * stored page is left unchanged.
     */
    private fun parseSubscriptionPage(j: JSONObject) {
        val subscriptionBannerUrl = getStringOrNull(j, "subscriptionBannerUrl")

        val issuesPerYear = getIntOrNull(j, "issuesPublishedPerYear") ?: return

        var promoText = getStringOrNull(j, "promotionalText")
        if (promoText == null) {
            promoText = ""
        }

        var alphabeticalSkus = mutableListOf<String>()

        val products = getArrayOrNull(j, "products")
        if (products == null) {
            return
        }

        val len = products.length()
        for (i in 0 until len) {
            // Null entries and non-object entries are skipped instead of making getJSONObject
            // throw.
            if (products.isNull(i) || products[i] !is JSONObject) {
                continue
            }

            val productObj = products.getJSONObject(i)

            val productId = getStringOrNull(productObj, "productId") ?: continue

            val productName = getStringOrNull(productObj, "name")
            val productPromoText = getStringOrNull(productObj, "promotionalText")

            // Set friendly name and promotional text
            val product = DatabaseController(databaseService).getProduct(productId)

            // Only add if we have a record for the corresponding product
            if (product != null) {
                // Both values are overwritten even when null, replacing any friendly name set
                // earlier, such as an issue title added by parseIssue.
                product.productFriendlyName = productName
                product.promotionalText = productPromoText

                DatabaseController(databaseService).updateProduct(product)
                alphabeticalSkus.add(productId)
            }
        }

        // The SKU list keeps feed order and contains only products that already had a stored
        // record.
        val subPage = SubscriptionPage(subscriptionBannerUrl, issuesPerYear, promoText, alphabeticalSkus)
        DatabaseController(databaseService).setSubscriptionPage(subPage)
    }

    /**
     * Returns at once; the array is handled on a new thread by FeedManagerParseSuperfeedClosure,
     * which is given this manager and the context.
     */
    private fun parseSuperfeed(context: Context, jsonFeed: JSONArray) {
        // Parse on a background thread
        thread(block = FeedManagerParseSuperfeedClosure(this, jsonFeed, context))
    }

    /**
     * Replaces the stored storefront tabs with each item that has a title, a channel, a resolvable
     * display type and a channel URL. A feed without an "items" array returns early and leaves the
     * stored tabs unchanged.
     */
    private fun parseTabs(j: JSONObject) {
        val tabs = mutableListOf<StorefrontTab>()

        // Try parsing objects out from JSON
        val tabsList = getArrayOrNull(j, "items") ?: return

        // getJSONObject throws if an item is not an object, which stops the loop before any tabs
        // are stored.
        val len = tabsList.length()
        for (i in 0 until len) {
            val item = tabsList.getJSONObject(i)

            val tabName = getStringOrNull(item, "title") ?: continue

            val tabRootChannel = getStringOrNull(item, "channel") ?: continue

            // Try and parse out display type. Use a fallback if not set explicitly
            val displayTypeRaw = getStringOrNull(item, "displayType")

            // An explicit "articleGrid" or "coverGrid" wins; otherwise the channel name decides,
            // so channel "Subscription" gives SUBSCRIBE and "more" gives MORE. Any other channel
            // drops the tab.
            val displayType = when (displayTypeRaw) {
                "articleGrid" -> StorefrontTabDisplayType.ARTICLEGRID
                "coverGrid" -> StorefrontTabDisplayType.COVERGRID

                else -> {
                    // Otherwise, if not found, just use the fallback
                    // Switch based on the tab channel
                    when (tabRootChannel.lowercase(Locale.getDefault())) {
                        "subscription" -> StorefrontTabDisplayType.SUBSCRIBE
                        "more" -> StorefrontTabDisplayType.MORE

                        else -> null
                    }
                }
            } ?: continue

            // Build the SFIS feed URL
            val channelUrl = getStringOrNull(item, "channelUrl") ?: continue

            // The channel is appended directly to the channel URL, so "base/" and "news" give
            // "base/news/sfis.json"; a channel URL without a trailing slash is not given one.
            val feedUrl = "$channelUrl$tabRootChannel/sfis.json"

            val tab = StorefrontTab(tabName, displayType, feedUrl)

            // Article grid tabs are skipped at this stage
            if (displayType != StorefrontTabDisplayType.ARTICLEGRID) {
                // Article-grid tabs are built but not stored, so the feed-URL collection in
                // parseFeedFromAdapt never sees them.
                tabs.add(tab)
            }
        }

        DatabaseController(databaseService).setStorefrontTabs(tabs)
    }

    /**
     * Runs on the thread started by readFeeds. The feed URL comes from the app's string resources.
     */
    private fun readFeedFromAdapt(c: Context, forceRefresh: Boolean) {
        Log.i(TAG, "Fetching feed. Force refresh: $forceRefresh")
        val urlStr = c.resources.getString(R.string.adapt_feed_url)

        if (!ConnectivityChecker.isConnected(c)) {
            // Blocks only the background thread for one second before reporting the lack of
            // connection.
            Thread.sleep(1000)
            broadcastConnectionProblem(c)
            return
        }

        // A null response is the only failure case handled here; any other JSON object goes to
        // parseFeedFromAdapt.
        WebServiceController(service).getJsonObject(urlStr) { response ->
            if (response == null) {
                broadcastFailure(c, "No JSON returned from feed", urlStr)
                return@getJsonObject
            }

            parseFeedFromAdapt(c, response, forceRefresh)
        }
    }

    /**
     * The single public entry point; it returns immediately, and callers learn the outcome only
     * through the broadcasts.
     */
    fun readFeeds(c: Context, forceRefresh: Boolean = false) {
        // Read on a background thread
        thread(true) {
            readFeedFromAdapt(c, forceRefresh)
        }
    }

    /**
     * Recursively stores a content-object tree: it saves the node, runs the issue or section
     * parser for its type, then descends into its children, giving each child this node's id as
     * its parent and the tree's top id as its root.
     */
    internal fun saveObject(j: JSONObject, parent: String?, initialRoot: String?) {
        // Only proceed if this has a non-null type
        if (!j.has("type") || getStringOrNull(j, "type") == null) {
            // Prevents children of unrecognized objects from getting added to the database
            Log.w(TAG, "Encountered object with blank type")
            return
        }

        var root: String? = initialRoot
        // A node that fails parseContentObject is dropped together with all its children.
        val contentObject = parseContentObject(j, parent, root) ?: return

        DatabaseController(databaseService).addContentObject(contentObject)

        val type = j.getString("type")

        // These comparisons are exact and lower-case, unlike the upper-cased enum lookup, so a
        // type of "Issue" is stored as a content object but never reaches parseIssue.
        if (type == "issue") {
            parseIssue(j)
        } else if (type == "section") {
            parseSection(j)
        } else if (type != "article") {
            Log.w(TAG, "Unexpected object in root of superfeed array of type $type")
        }

        if (j.has("children") && !j.isNull("children")) {
            // getJSONArray throws if "children" is present but is not an array.
            val children = j.getJSONArray("children") ?: return

            // If the root isn't defined, then it means this content object is the root
            root = root ?: contentObject.id

            // Parse out and save at most 1000 children
            val len = min(1000, children.length())
            for (i in 0 until len) {
                val child = children.getJSONObject(i)
                saveObject(child, contentObject.id, root)
            }
        }
    }

    companion object {
        private const val useFakeFeed: Boolean = false
        private const val fakeFeedUrl = "https://s3-eu-west-1.amazonaws.com/imandroid/fake-feeds/wildlife/fake-feed.json"

        private const val JSON_KEY_CAROUSEL_MEDIA = "carouselmedia"

        // Testing public Cross Stitch Gold SKUs
        private const val TESTING_SKU_BUNDLE = "com.dorvifen.crossstitchgoldmag.prev12months"
        private const val TESTING_SKU_FREE_YEARLY = "com.dorvifen.crossstitchgoldmag.freetrialtestingyearlysubscription"
        private const val TESTING_SKU_INTRO_YEARLY = "com.dorvifen.crossstitchgoldmag.introductorypricetestingyearlysubscription"
        private const val TESTING_SKU_INTRO_FREE_YEARLY = "com.dorvifen.crossstitchgoldmag.introductorypricetestingyearlysubscriptionandfreetrial"
        private const val TESTING_SKU_INTRO_MONTHLY = "com.dorvifen.crossstitchgoldmag.introductorypricetestingmonthlysubscription"
        private const val TESTING_SKU_10_DAY_INTRO_YEARLY = "com.dorvifen.crossstitchgoldmag.introductoryprice10daytestingyearlysubscription"

        private const val TESTING_SKU_TO_REPLACE = "com.im.xsgold.annual.2018"
        private const val TESTING_SKU_REPLACE_WITH = "com.dorvifen.crossstitchgoldmag.introductorypricetestingyearlysubscription"

        val TAG = "Fabric." + javaClass.simpleName
    }
}
