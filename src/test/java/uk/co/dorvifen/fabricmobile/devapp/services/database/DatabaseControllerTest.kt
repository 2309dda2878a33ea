/*
 * Checks DatabaseController over RealmDatabaseService on Robolectric's filesystem. setUp asserts
 * that the database starts uninitialised and then initialises it; each test writes through the
 * controller and reads the values back. Coverage includes schema creation and migration, the issue
 * query filters, preferences, products and purchases, and feed content. It also includes content
 * objects, download records, legacy issues, persistence across service instances, and dropping the
 * database. Add, update and delete calls return false when nothing was written, and reads of
 * absent rows return null.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.database

import android.content.Context
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel
import uk.co.dorvifen.fabricmobile.devapp.data.models.CarouselItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DSBCredential
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord.DownloadRecordStatus
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.FooterItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.InterfaceFeed
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue

@RunWith(RobolectricTestRunner::class)
class DatabaseControllerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Every controller built in a test opens the same Realm file, which is how the restart tests
     * see earlier writes.
     */
    private val db = DatabaseController(RealmDatabaseService())

    @Before
    fun setUp() {
        // initialise reports true when it creates or migrates the schema, and false when the
        // database is already current.
        assertFalse(db.checkIfInitialised(context))
        assertTrue(db.initialise(context))
    }

    /**
     * Builds an issue, applies the optional setup block, stores it and returns it for further use.
     */
    private fun issue(id: String, date: Long, setup: Issue.() -> Unit = {}) = Issue(id, date).apply(setup).also { db.addIssue(it) }

    private fun ids(issues: List<Issue>) = issues.map { it.id }

    @Test
    fun schemaIsCreatedOnceAndAVersionBumpMigratesKeptData() {
        // The schema version is 8, held as a long preference under DB_SCHEMA_FIELD.
        assertEquals(8L, db.getLongPreference(RealmDatabaseService.DB_SCHEMA_FIELD))
        assertFalse(db.initialise(context))
        db.setInterfaceFeedDetails(InterfaceFeed(5L, "sum"))
        assertEquals("sum", db.getInterfaceFeedDetails()?.checksum)
        issue("kept", 10L)

        // a database left at version 7: schema 8 drops the stored interface feed details, keeps the rest
        db.setLongPreference(RealmDatabaseService.DB_SCHEMA_FIELD, 7L)
        // A new controller reads the lowered version and migrates from 7 to 8 when initialised.
        val restarted = DatabaseController(RealmDatabaseService())
        assertTrue(restarted.initialise(context))
        // The interface feed details written earlier are gone, the issue survives, and the version
        // is raised back to 8.
        assertNull(restarted.getInterfaceFeedDetails())
        assertEquals(10L, restarted.getIssue("kept")?.publishDate)
        assertEquals(8L, restarted.getLongPreference(RealmDatabaseService.DB_SCHEMA_FIELD))
    }

    @Test
    fun issuesAreFoundByTheFiltersTheCallersUse() {
        // Each issue sets the one property a filter below selects on, and publish dates rise from
        // 100 to 500.
        issue("regular", 100L) { productSku = "sku.regular" }
        issue("special", 200L) { special = true }
        issue("free", 300L) { free = true }
        issue("hidden", 400L) { hidden = true }
        // The legacy issue fills fields stored in converted form: enums, a string list and a File.
        // Reading it back checks each conversion.
        issue("legacy", 500L) {
            legacyIssueId = "L5"; legacyType = Issue.PdfFormat.STREAMING; downloadStatus = Issue.DownloadStatus.DOWNLOADED
            screenshotUrls = listOf("a.jpg", "b.jpg"); legacyRootDirectory = File("/issues/5"); lastOpenedPage = 7
        }
        // Ownership is changed on a read copy and written back with updateIssue.
        val owned = db.getIssue("regular")!!.apply { owned = true }
        assertTrue(db.updateIssue(owned))
        // the feed adds a known issue again: ownership stays
        issue("regular", 100L) { productSku = "sku.regular" }

        assertEquals(listOf("regular"), ids(db.getIssues(owned = true)))
        assertEquals(listOf("special"), ids(db.getIssues(special = true)))
        assertEquals(listOf("free"), ids(db.getIssues(isFree = true)))
        assertEquals(listOf("hidden"), ids(db.getIssues(hidden = true)))
        // Both bounds are strict, so regular at 100 and legacy at 500 are excluded. Hidden at 400
        // is left out because hidden issues appear only when asked for.
        assertEquals(listOf("special", "free"), ids(db.getIssues(publishedAfter = 100L, publishedBefore = 500L, sortAscending = "publishDate")))
        // Sorted by descending date, the top two are legacy (500) and free (300); hidden at 400 is
        // skipped again.
        assertEquals(listOf("legacy", "free"), ids(db.getIssues(sortDescending = "publishDate", limit = 2)))
        assertEquals(listOf("legacy"), ids(db.getIssues(downloadStatus = listOf(Issue.DownloadStatus.DOWNLOADED))))
        // The latest issue is the one with the highest publish date, 500.
        assertEquals("legacy", db.getLatestIssue()?.id)
        assertEquals("regular", db.getIssue(productSku = "sku.regular")?.id)

        val legacy = db.getIssue(legacyId = "L5")!!
        assertEquals(Issue.PdfFormat.STREAMING, legacy.legacyType)
        assertEquals(Issue.DownloadStatus.DOWNLOADED, legacy.downloadStatus)
        assertEquals(listOf("a.jpg", "b.jpg"), legacy.screenshotUrls)
        assertEquals(File("/issues/5"), legacy.legacyRootDirectory)
        assertEquals(7, legacy.lastOpenedPage)
        // An issue stored without a download status reads back as NOT_DOWNLOADED.
        assertEquals(Issue.DownloadStatus.NOT_DOWNLOADED, db.getIssue("free")?.downloadStatus)

        // deleteIssue returns true for a stored issue, after which a lookup by its legacy id finds
        // nothing.
        assertTrue(db.deleteIssue(legacy))
        assertNull(db.getIssue(legacyId = "L5"))
    }

    @Test
    fun updatesOfMissingRowsReturnFalseAndWriteNothing() {
        // Each update or delete of a row that does not exist reports false.
        assertFalse(db.updateIssue(Issue("missing", 1L)))
        assertFalse(db.deleteLegacyIssue("missing"))
        assertFalse(db.updateProduct(PurchasableProduct("missing", PurchasableProductType.SUBSCRIPTION)))
        // A preference write in between shows the database still accepts writes after those
        // failures.
        db.setBooleanPreference("written", true)
        assertEquals(true, db.getBooleanPreference("written"))
        // The failed updates did not create the missing rows.
        assertNull(db.getIssue("missing"))
        assertNull(db.getProduct(sku = "missing"))
    }

    @Test
    fun theThreePreferenceKindsRoundTrip() {
        db.setStringPreference("s", "one")
        // A second write to the same key replaces the first.
        db.setStringPreference("s", "two")
        db.setBooleanPreference("b", true)
        db.setLongPreference("l", 42L)
        assertEquals("two", db.getStringPreference("s"))
        assertEquals(true, db.getBooleanPreference("b"))
        assertEquals(42L, db.getLongPreference("l"))
        // Key "b" holds a boolean, so reading it as a string gives null; preference kinds are not
        // converted.
        assertNull(db.getStringPreference("b"))
        assertNull(db.getBooleanPreference("unknown"))
    }

    @Test
    fun productsAndPurchasesRoundTrip() {
        // The subscription carries price and introductory values, while the in-app product is
        // stored with none.
        val sub = PurchasableProduct("sku.sub", PurchasableProductType.SUBSCRIPTION, "annual", "Annual").apply {
            priceTag = "£9.99"; priceMicros = 9_990_000L; introductoryPricePeriod = "P1M"; introductoryPriceCycles = 1
        }
        db.setProducts(listOf(sub, PurchasableProduct("sku.issue", PurchasableProductType.INAPPPURCHASE)))
        assertEquals(2, db.getProducts().size)
        // Products can be looked up by alias as well as by SKU.
        val read = db.getProduct(alias = "annual")!!
        assertEquals(9_990_000L, read.priceMicros)
        assertEquals(1, read.introductoryPriceCycles)
        // An unset price stays null rather than becoming 0.
        assertNull(db.getProduct(sku = "sku.issue")!!.priceMicros)

        // a product written again without its introductory period loses the old introductory values
        sub.introductoryPricePeriod = null
        assertTrue(db.updateProduct(sub))
        // Clearing the introductory period and updating also clears the stored cycle count.
        assertNull(db.getProduct(sku = "sku.sub")!!.introductoryPriceCycles)

        val purchase = PurchasedProduct(sub, 1000L, PurchasedProduct.Seller.GOOGLE_PLAY, "token")
        assertTrue(db.addPurchase(purchase))
        // Adding the same purchase a second time reports false.
        assertFalse(db.addPurchase(purchase))
        purchase.ifsId = "ifs-1"
        assertTrue(db.updatePurchase(purchase))
        // Purchases are looked up by product SKU and purchase timestamp.
        val stored = db.getPurchase("sku.sub", 1000L)!!
        assertEquals(PurchasedProduct.Seller.GOOGLE_PLAY, stored.seller)
        assertEquals("ifs-1", stored.ifsId)
        assertEquals(listOf("sku.sub"), db.getPurchases().map { it.purchasableProduct.productSku })
    }

    @Test
    fun feedContentRoundTrips() {
        // Each set call replaces the stored tabs, so only the second list remains.
        db.setStorefrontTabs(listOf(StorefrontTab("Library", StorefrontTabDisplayType.COVERGRID, "http://127.0.0.1/")))
        db.setStorefrontTabs(listOf(StorefrontTab("More", StorefrontTabDisplayType.MORE, "more")))
        assertEquals(listOf("More"), db.getStorefrontTabs().map { it.title })

        // A carousel item's link and a footer item's deep link are read back unchanged.
        db.setCarouselItems(listOf(CarouselItem(CarouselItem.CarouselType.IMAGE, "buy", "L5", "c.png", "cm.png", 3L, null)))
        assertEquals("L5", db.getCarouselItems().single().link)
        db.setFooterItems(listOf(FooterItem(null, null, "f.png", "fm.png", 4L, "deep")))
        assertEquals("deep", db.getFooterItems().single().adaptDeepLink)

        // The screen JSON is stored and parsed again, and the screen is found by its menu title.
        db.setDynamicScreens(listOf(DynamicScreen("library", "Library", "My library", JSONObject("""{"rows":2}"""))))
        assertEquals(2, db.getDynamicScreenForMenuTitle("My library")?.screenJson?.getInt("rows"))
        assertEquals(listOf("library"), db.getDynamicScreens().map { it.id })

        // The subscription page keeps its list of product SKUs in order.
        db.setSubscriptionPage(SubscriptionPage(null, 12, "Save", listOf("sku.a", "sku.b")))
        assertEquals(listOf("sku.a", "sku.b"), db.getSubscriptionPage()?.purchasableProducts)

        // Storing credentials again replaces the token, and clearing them leaves none.
        db.setDsbCredentials(DSBCredential("user", "t1"))
        db.setDsbCredentials(DSBCredential("user", "t2"))
        assertEquals("t2", db.getDsbCredentials()?.token)
        db.clearDsbCredentials()
        assertNull(db.getDsbCredentials())
    }

    @Test
    fun subscribersOnlyContentObjectsAndTheirChildrenAreReadBack() {
        db.addContentObject(ContentObject("root", null, null, "Issue", null, AccessLevel.SUBSCRIBERS_ONLY,
            VisibilityLevel.SUBSCRIBERS_ONLY, 1, null, ContentObjectType.ISSUE))
        db.addContentObject(ContentObject("child", "root", "root", "Article", "sub", AccessLevel.FREE,
            VisibilityLevel.EVERYBODY, 1, "t.png", ContentObjectType.ARTICLE))
        // getContentObjects(null, true) returns both objects, root before child, even though root
        // is subscribers-only.
        assertEquals(listOf("root", "child"), db.getContentObjects(null, true).map { it.id })
        assertEquals(AccessLevel.SUBSCRIBERS_ONLY, db.getContentObject("root")?.accessibility)
        // The count comes back as a Long.
        assertEquals(2L, db.countContentObjects())
    }

    @Test
    fun downloadRecordsAndLegacyIssuesRoundTrip() {
        // Creates two queued records of batch 10 for content object 5, with ids 5-0 and 5-1 and no
        // system download id yet.
        for (serial in 0..1) {
            db.addDownloadRecord(DownloadRecord("5-$serial", 10L, serial, null, "5", "http://127.0.0.1/$serial.zip",
                "tmp/$serial", "issues/$serial", DownloadRecordStatus.QUEUED))
        }
        // Both queued records come back in the next batch.
        assertEquals(2, db.getNextBatchOfQueuedDownloads().size)
        // Giving 5-0 system id 77 and DOWNLOADING status makes it findable by that id and counted
        // as active.
        val first = db.getDownloadRecord("5-0")!!.apply { downloadId = 77L; downloadStatus = DownloadRecordStatus.DOWNLOADING }
        assertTrue(db.updateDownloadRecord(first))
        assertEquals(listOf("5-0"), db.getDownloadRecordsForDownloadId(77L).map { it.id })
        assertEquals(listOf(77L), db.getDownloadIds(listOf(DownloadRecordStatus.DOWNLOADING)))
        assertEquals(1, db.getNumberOfActiveDownloads())
        // The batch still has two remaining downloads, since neither has finished.
        assertEquals(2, db.getRemainingDownloadsForBatch(10L).size)
        // Status filters here are passed as lower-case strings.
        assertEquals(listOf("5-0"), db.getDownloadRecordsForContentObject("5", listOf("downloading")).map { it.id })

        // The manifest names one thumbnails package and, nested under section, stack, page and
        // orientation, one page package.
        val manifest = """{"thumbsPath":"thumbs.zip","sections":{"1":{"sectionId":1,"orientationMode":0,"stacks":{"1":
            {"stackId":1,"leftPage":0,"pages":{"p":{"portrait":{"1":{"pageId":1,"width":600,"height":800,
            "downloadPackage":"page1.zip"}}}}}}}}}"""
        // The zips read back are the thumbsPath followed by each page's downloadPackage.
        db.addLegacyIssue(LegacyPdfIssue("5", 5, manifest, "/issues/5"))
        // The update writes an empty manifest string and a new folder. The read-back takes the new
        // folder, while its zip list still matches the first manifest.
        assertTrue(db.updateLegacyIssue(LegacyPdfIssue("5", 5, "", "/issues/5b")))
        val legacy = db.getLegacyIssue("5")!!
        assertEquals("/issues/5b", legacy.issueFolderLocation)
        assertEquals(listOf("thumbs.zip", "page1.zip"), legacy.downloadZips)
        assertTrue(db.deleteLegacyIssue("5"))
        assertNull(db.getLegacyIssue("5"))
    }

    @Test
    fun dataSurvivesANewServiceInstanceUntilTheDatabaseIsDropped() {
        db.setStringPreference("kept", "yes")
        issue("1", 1L)
        // Data lives in a single Realm file named REALM_FILENAME in the app's files directory.
        val realmFile = File(context.filesDir, RealmDatabaseService.REALM_FILENAME)
        assertTrue(realmFile.exists())

        val restarted = DatabaseController(RealmDatabaseService())
        // A fresh service over a current file initialises without changes and sees the stored
        // preference and issue.
        assertFalse(restarted.initialise(context))
        assertEquals("yes", restarted.getStringPreference("kept"))
        assertEquals(listOf("1"), ids(restarted.getIssues()))

        // The database can be dumped and then dropped, after which it counts as uninitialised.
        assertTrue(restarted.dumpDatabase(context))
        assertTrue(restarted.dropDatabase(context))
        assertFalse(restarted.checkIfInitialised(context))
        // Initialising again builds an empty database, so the preference written before the drop
        // is gone.
        assertTrue(restarted.initialise(context))
        assertNull(restarted.getStringPreference("kept"))
    }

    @Test
    fun aDownloadRecordWithoutASystemIdKeepsNoId() {
        db.addDownloadRecord(DownloadRecord("6-0", 20L, 0, null, "6", "http://127.0.0.1/0.zip", "tmp/0", "issues/0", DownloadRecordStatus.QUEUED))
        db.addDownloadRecord(DownloadRecord("6-1", 20L, 1, 78L, "6", "http://127.0.0.1/1.zip", "tmp/1", "issues/1", DownloadRecordStatus.DOWNLOADING))
        // A record added with a null system id reads back as null, not 0.
        assertNull(db.getDownloadRecord("6-0")!!.downloadId)
        // With an empty status list, the only id returned is 78; the queued record without an id
        // adds nothing.
        assertEquals(listOf(78L), db.getDownloadIds(emptyList()))
    }

    @Test
    fun downloadStatusesReadBackUnderATurkishLocale() {
        // The default locale is global to the JVM, so it is saved here and restored in finally.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("tr", "TR"))
        try {
            db.addDownloadRecord(DownloadRecord("6-0", 20L, 0, 78L, "6", "http://127.0.0.1/0.zip", "tmp/0", "issues/0", DownloadRecordStatus.DOWNLOADING))
            assertEquals(DownloadRecordStatus.DOWNLOADING, db.getDownloadRecord("6-0")!!.downloadStatus)
        } finally {
            Locale.setDefault(locale)
        }
    }
}
