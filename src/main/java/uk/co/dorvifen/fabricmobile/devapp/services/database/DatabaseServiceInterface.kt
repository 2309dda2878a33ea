/*
 * Declares the storage contract for the app's persistence layer. It covers database setup and
 * teardown, typed key-value preferences, and get, add, update and delete calls for issues, legacy
 * PDF issues, products, purchases, content objects, page-layout data, DSB credentials and download
 * records. Every call returns its result directly rather than through a callback. Single lookups
 * return nullable models, and several add, update and delete calls report a Boolean. The
 * download-record queries keyed by batch and by system download ID are what the issue download
 * manager builds its queue, progress and completion checks on.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.database

import android.content.Context
import uk.co.dorvifen.fabricmobile.devapp.data.models.Article
import uk.co.dorvifen.fabricmobile.devapp.data.models.CarouselItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DSBCredential
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.FooterItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.InterfaceFeed
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.Section
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue

interface DatabaseServiceInterface {
    /**
     * All four lifecycle calls take a Context and report their outcome as a Boolean.
     */
    fun initialise(context: Context): Boolean
    fun dropDatabase(context: Context): Boolean
    fun dumpDatabase(context: Context): Boolean
    fun checkIfInitialised(context: Context): Boolean

    /**
     * One setter and one getter exist per value type. The getters are nullable, so a key that was
     * never set can be told apart from a stored false or zero; the download manager acts on its
     * connection flag only when it reads exactly true.
     */
    fun setStringPreference(key: String, value: String)
    fun setBooleanPreference(key: String, value: Boolean)
    fun setLongPreference(key: String, value: Long)
    fun getStringPreference(key: String): String?
    fun getBooleanPreference(key: String): Boolean?
    fun getLongPreference(key: String): Long?

    fun getIssue(id: String? = null, legacyId: String? = null, productSku: String? = null): Issue?
    fun addIssue(issue: Issue)
    fun updateIssue(issue: Issue): Boolean
    fun deleteIssue(issue: Issue): Boolean
    /**
     * The filters default to null, except hidden, which defaults to false. The download manager
     * passes only downloadStatus, asking for issues that are QUEUED or DOWNLOADING.
     */
    fun getIssues(
        owned: Boolean? = null,
        special: Boolean? = null,
        hidden: Boolean = false,
        isFree: Boolean? = null,
        publishedAfter: Long? = null,
        publishedBefore: Long? = null,
        sortAscending: String? = null,
        sortDescending: String? = null,
        limit: Int? = null,
        downloadStatus: List<Issue.DownloadStatus>? = null
    ): List<Issue>
    fun getLatestIssue(): Issue?

    fun getLegacyIssue(id: String): LegacyPdfIssue?
    fun addLegacyIssue(legacyIssue: LegacyPdfIssue)
    fun updateLegacyIssue(legacyIssue: LegacyPdfIssue): Boolean
    fun deleteLegacyIssue(id: String): Boolean

    fun getProducts(): List<PurchasableProduct>
    fun addProduct(product: PurchasableProduct): Boolean
    fun updateProduct(product: PurchasableProduct): Boolean
    fun getProduct(sku: String? = null, alias: String? = null): PurchasableProduct?
    fun setProducts(products: List<PurchasableProduct>)

    fun getPurchases(): List<PurchasedProduct>
    fun addPurchase(purchase: PurchasedProduct): Boolean
    fun updatePurchase(purchase: PurchasedProduct): Boolean
    /**
     * A purchase is identified by its SKU and timestamp together.
     */
    fun getPurchase(sku: String, timestamp: Long): PurchasedProduct?

    fun addContentObject(contentObject: ContentObject)
    fun addContentObjects(contentObjects: List<ContentObject>)
    fun getContentObject(id: String): ContentObject?
    fun getContentObjects(ids: List<String>): List<ContentObject>
    /**
     * An overload of the list lookup: it selects by a nullable parent ID and a nested-objects flag
     * instead of by explicit IDs.
     */
    fun getContentObjects(parentId: String?, nestedObjects: Boolean): List<ContentObject>
    fun countContentObjects(): Long

    fun getArticle(id: String): Article?
    fun addArticle(article: Article)

    fun getSection(id: String): Section?
    fun addSection(section: Section)

    fun getSubscriptionPage(): SubscriptionPage?
    fun setSubscriptionPage(subscriptionPage: SubscriptionPage)

    fun getStorefrontTabs(): List<StorefrontTab>
    fun setStorefrontTabs(storefrontTabs: List<StorefrontTab>)

    fun getDownloadRecord(id: String): DownloadRecord?
    fun addDownloadRecord(downloadRecord: DownloadRecord)
    fun updateDownloadRecord(downloadRecord: DownloadRecord): Boolean
    /**
     * The status filter here is a nullable list of strings; the download manager passes null and
     * filters the returned records by status itself.
     */
    fun getDownloadRecordsForContentObject(id: String, statuses: List<String>?): List<DownloadRecord>
    fun getDownloadRecordsForDownloadId(id: Long?): List<DownloadRecord>
    /**
     * The batch value is the queueTime shared by every record queued together for one issue. The
     * download manager finalises an issue when the remaining list for its batch is empty, and
     * marks the issue FAILED if the failed list is not.
     */
    fun getDownloadsForBatch(batch: Long): List<DownloadRecord>
    fun getRemainingDownloadsForBatch(batch: Long): List<DownloadRecord>
    fun getFailedDownloadsForBatch(batch: Long): List<DownloadRecord>
    /**
     * Returns the system DownloadManager IDs of records in the given statuses. The download
     * manager uses these as the filter for its DownloadManager queries.
     */
    fun getDownloadIds(statusFilterList: List<DownloadRecord.DownloadRecordStatus>): List<Long>
    /**
     * The download manager treats the first returned record's contentObjectId as the issue for the
     * whole batch.
     */
    fun getNextBatchOfQueuedDownloads(): List<DownloadRecord>
    fun getNumberOfActiveDownloads(): Int

    fun getDsbCredentials(): DSBCredential?
    fun setDsbCredentials(credential: DSBCredential)
    fun clearDsbCredentials()

    fun getCarouselItems(): List<CarouselItem>
    fun setCarouselItems(carouselItems: List<CarouselItem>)

    fun getFooterItems(): List<FooterItem>
    fun setFooterItems(footerItems: List<FooterItem>)

    fun getInterfaceFeedDetails(): InterfaceFeed?
    fun setInterfaceFeedDetails(interfaceFeed: InterfaceFeed)
    fun clearInterfaceFeedDetails()

    fun getDynamicScreenForMenuTitle(title: String): DynamicScreen?
    fun getDynamicScreens(): List<DynamicScreen>
    fun setDynamicScreens(screens: List<DynamicScreen>)
}
