/*
 * Wraps a DatabaseServiceInterface and implements the same interface by forwarding every call to
 * it with the same arguments, returning its result unchanged. It adds no checks, caching or
 * threading. Nulls, empty lists and failures therefore behave exactly as they do in the wrapped
 * service. It holds only one reference, so it is cheap to build, and the billing code creates a
 * fresh one per lookup around a shared service.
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

class DatabaseController(injection: DatabaseServiceInterface) : DatabaseServiceInterface {

  /**
   * This is the only state. Every method reads it and nothing reassigns it, so the behaviour is
   * fixed by the implementation passed in at construction.
   */
  private val service:DatabaseServiceInterface = injection

  companion object {
    /**
     * Kotlin names an unnamed companion object's class Companion, so this evaluates to
     * "Fabric.Companion".
     */
    val TAG = "Fabric." + Companion::class.java.simpleName
  }

  /**
   * This call, checkIfInitialised, dropDatabase and dumpDatabase all take a Context and return the
   * service's Boolean untouched. The controller does not track whether initialise has run.
   */
  override fun initialise(context: Context):Boolean {
    return service.initialise(context)
  }

  override fun dumpDatabase(context: Context):Boolean{
    return service.dumpDatabase(context)
  }

  /**
   * The preference getters return nullable values straight from the service, so callers must
   * handle null themselves.
   */
  override fun getStringPreference(key: String): String? {
    return service.getStringPreference(key)
  }

  override fun getBooleanPreference(key: String): Boolean?{
    return service.getBooleanPreference(key)
  }

  override fun getLongPreference(key: String):Long?{
    return service.getLongPreference(key)
  }

  override fun setStringPreference(key: String, value: String) {
    service.setStringPreference(key, value)
  }

  override fun setBooleanPreference(key: String, value: Boolean){
    service.setBooleanPreference(key, value)
  }

  override fun setLongPreference(key: String, value: Long){
    service.setLongPreference(key, value)
  }

  /**
   * Legacy PDF issues are looked up and deleted by a pdfPath string. The Boolean results of update
   * and delete come from the service.
   */
  override fun addLegacyIssue(legacyIssue: LegacyPdfIssue){
    service.addLegacyIssue(legacyIssue)
  }

  override fun updateLegacyIssue(legacyIssue: LegacyPdfIssue):Boolean{
    return service.updateLegacyIssue(legacyIssue)
  }

  override fun deleteLegacyIssue(pdfPath: String):Boolean{
    return service.deleteLegacyIssue(pdfPath)
  }

  override fun getLegacyIssue(pdfPath: String): LegacyPdfIssue?{
    return service.getLegacyIssue(pdfPath)
  }

  override fun addIssue(issue: Issue){
    service.addIssue(issue)
  }

  override fun updateIssue(issue: Issue):Boolean{
    return service.updateIssue(issue)
  }

  override fun deleteIssue(issue: Issue):Boolean{
    return service.deleteIssue(issue)
  }

  /**
   * All three identifiers are nullable and passed on as given, even when all are null. How they
   * combine is decided by the service.
   */
  override fun getIssue(id: String?, legacyId: String?, productSku: String?):Issue?{
    return service.getIssue(id, legacyId, productSku)
  }

  /**
   * The ten filters pass through by position in declaration order, so the service's parameter
   * order must match. A swap of same-typed arguments, such as publishedAfter and publishedBefore
   * or sortAscending and sortDescending, would still compile.
   */
  override fun getIssues(
    owned: Boolean?, special: Boolean?, hidden: Boolean, isFree: Boolean?, publishedAfter: Long?,
    publishedBefore: Long?, sortAscending: String?, sortDescending: String?, limit: Int?,
    downloadStatus: List<Issue.DownloadStatus>?
  ): List<Issue>{
    return service.getIssues(
      owned, special, hidden, isFree, publishedAfter, publishedBefore, sortAscending,
      sortDescending, limit, downloadStatus
    )
  }


  override fun getLatestIssue():Issue?{
    return service.getLatestIssue()
  }

  override fun addContentObject(contentObject: ContentObject){
    service.addContentObject(contentObject)
  }

  override fun addContentObjects(contentObjects: List<ContentObject>){
    service.addContentObjects(contentObjects)
  }

  override fun getContentObject(id: String): ContentObject?{
    return service.getContentObject(id)
  }

  /**
   * This is overloaded with getContentObjects(List<String>) near the end. Kotlin chooses between
   * them by argument types.
   */
  override fun getContentObjects(parentId: String?, nestedObjects: Boolean): List<ContentObject> {
    return service.getContentObjects(parentId, nestedObjects)
  }

  override fun countContentObjects(): Long{
    return service.countContentObjects()
  }

  override fun addSection(section: Section){
    service.addSection(section)
  }

  override fun getSection(id: String):Section?{
    return service.getSection(id)
  }

  override fun addArticle(article: Article){
    service.addArticle(article)
  }

  override fun dropDatabase(context:Context):Boolean{
    return service.dropDatabase(context)
  }

  override fun checkIfInitialised(context: Context):Boolean{
    return service.checkIfInitialised(context)
  }

  override fun getArticle(id: String): Article?{
    return service.getArticle(id)
  }

  /**
   * Expression-bodied overrides take their return type from the service call, which must agree
   * with the interface declaration.
   */
  override fun addProduct(product: PurchasableProduct) = service.addProduct(product)

  override fun setProducts(products: List<PurchasableProduct>) = service.setProducts(products)

  override fun getProducts():List<PurchasableProduct> {
    return service.getProducts()
  }

  /**
   * The billing code calls this with only sku named, so alias gets the default declared on the
   * interface; an override cannot declare its own defaults.
   */
  override fun getProduct(sku: String?, alias: String?):PurchasableProduct? {
    return service.getProduct(sku, alias)
  }

  /**
   * The billing details handler calls this after overwriting price fields, passing the whole
   * product object.
   */
  override fun updateProduct(product: PurchasableProduct) = service.updateProduct(product)

  override fun addPurchase(purchase: PurchasedProduct) = service.addPurchase(purchase)

  override fun getPurchases(): List<PurchasedProduct> = service.getPurchases()

  override fun getPurchase(sku: String, expiryOrPurchase: Long):PurchasedProduct? =
    service.getPurchase(sku, expiryOrPurchase)

  override fun updatePurchase(purchase: PurchasedProduct) = service.updatePurchase(purchase)


  /**
   * Download records are read by string record id here. Below they are read by content object with
   * an optional status filter, by Long batch id, or by Long download id. The service decides what
   * a null statuses list or a null downloadId matches.
   */
  override fun getDownloadRecord(downloadId: String): DownloadRecord? {
    return service.getDownloadRecord(downloadId)
  }

  override fun getDownloadRecordsForContentObject(
    contentObjectId: String, statuses: List<String>?
  ):List<DownloadRecord>
  {
    return service.getDownloadRecordsForContentObject(contentObjectId, statuses)
  }

  override fun getNextBatchOfQueuedDownloads():List<DownloadRecord>{
    return service.getNextBatchOfQueuedDownloads()
  }

  override fun getFailedDownloadsForBatch(batchId: Long):List<DownloadRecord>{
    return service.getFailedDownloadsForBatch(batchId)
  }

  override fun getRemainingDownloadsForBatch(batchId: Long):List<DownloadRecord>{
    return service.getRemainingDownloadsForBatch(batchId)
  }

  override fun getDownloadsForBatch(batchId: Long):List<DownloadRecord>{
    return service.getDownloadsForBatch(batchId)
  }

  /**
   * This takes typed DownloadRecordStatus values, while getDownloadRecordsForContentObject takes
   * its statuses as plain strings.
   */
  override fun getDownloadIds(statuses: List<DownloadRecord.DownloadRecordStatus>):List<Long>{
    return service.getDownloadIds(statuses)
  }

  override fun getDownloadRecordsForDownloadId(downloadId: Long?): List<DownloadRecord>{
    return service.getDownloadRecordsForDownloadId(downloadId)
  }

  override fun addDownloadRecord(record: DownloadRecord){
    service.addDownloadRecord(record)
  }

  override fun updateDownloadRecord(record: DownloadRecord):Boolean{
    return service.updateDownloadRecord(record)
  }

  /**
   * The interface feed and the DSB credentials each have set, nullable get and clear calls.
   */
  override fun setInterfaceFeedDetails(interfaceFeed: InterfaceFeed) = service.setInterfaceFeedDetails(interfaceFeed)

  override fun getInterfaceFeedDetails(): InterfaceFeed? = service.getInterfaceFeedDetails()

  override fun clearInterfaceFeedDetails() = service.clearInterfaceFeedDetails()

  /**
   * The list setters take whole lists. Whether they replace or append is up to the service.
   */
  override fun setDynamicScreens(dynamicScreenList: List<DynamicScreen>) = service.setDynamicScreens(dynamicScreenList)

  override fun getDynamicScreens(): List<DynamicScreen> = service.getDynamicScreens()

  override fun getDynamicScreenForMenuTitle(menuTitle: String): DynamicScreen? =
    service.getDynamicScreenForMenuTitle(menuTitle)

  override fun setStorefrontTabs(storefrontTabs: List<StorefrontTab>) =
    service.setStorefrontTabs(storefrontTabs)

  override fun getStorefrontTabs(): List<StorefrontTab> = service.getStorefrontTabs()

  override fun setCarouselItems(carouselItems: List<CarouselItem>) =
    service.setCarouselItems(carouselItems)

  override fun getCarouselItems(): List<CarouselItem> = service.getCarouselItems()

  override fun getSubscriptionPage(): SubscriptionPage? = service.getSubscriptionPage()

  override fun setSubscriptionPage(subscriptionPage: SubscriptionPage) =
    service.setSubscriptionPage(subscriptionPage)

  override fun setDsbCredentials(credential: DSBCredential) = service.setDsbCredentials(credential)

  override fun getDsbCredentials(): DSBCredential? = service.getDsbCredentials()

  override fun clearDsbCredentials() = service.clearDsbCredentials()

  override fun setFooterItems(footerItems: List<FooterItem>) = service.setFooterItems(footerItems)

  override fun getFooterItems(): List<FooterItem> = service.getFooterItems()

  override fun getNumberOfActiveDownloads():Int{
    return service.getNumberOfActiveDownloads()
  }

  /**
   * An empty id list is forwarded to the service, not short-circuited here.
   */
  override fun getContentObjects(
    contentObjectIds: List<String>): List<ContentObject>
  {
    return service.getContentObjects(contentObjectIds)
  }

}
