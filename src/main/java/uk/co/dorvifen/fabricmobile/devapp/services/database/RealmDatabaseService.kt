/*
 * Stores and reads the app's content, issues, downloads, purchases, preferences and UI lists in a
 * Realm file through DynamicRealm, so every table and column is addressed by string name rather
 * than by generated model classes. Each public method opens its own instance with newRealm, does
 * its work inside one write transaction when it changes data, and closes the instance through use.
 * initialise must run before any other call: it initialises Realm, reads the stored schema version
 * from a LongAppPreference row and passes it to setupSchemas, which creates or migrates the
 * tables. Read methods turn rows into plain model objects, mostly through the build helpers, so no
 * live Realm object leaves a method. Write methods either upsert a row by its key, or delete a
 * whole table's rows and write the supplied list back.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.database

import android.content.Context
import android.util.Log
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import java.io.File
import java.util.Locale
import org.json.JSONObject
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ArticleContentType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel
import uk.co.dorvifen.fabricmobile.devapp.data.models.Article
import uk.co.dorvifen.fabricmobile.devapp.data.models.BooleanAppPreference
import uk.co.dorvifen.fabricmobile.devapp.data.models.CarouselItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DSBCredential
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.FooterItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.InterfaceFeed
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.LongAppPreference
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.Section
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.StringAppPreference
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue

/**
 * Database service backed by Realm
 */
class RealmDatabaseService : DatabaseServiceInterface {

	/**
	 * TAG prefixes every log line from this class; the realm file name and the schema version key
	 * are shared by createConfig, initialise and setupSchemas.
	 */
	companion object {
		val TAG = "Fabric." + RealmDatabaseService::class.java.simpleName

		// the realm file name
		const val REALM_FILENAME = "fabric.realm"

		// database version fields
		const val LATEST_SCHEMA_VERSION = 8L
		/**
		 * Key of the LongAppPreference row that holds the schema version; initialise reads it and
		 * setupSchemas writes it, so it shares a table with ordinary long preferences.
		 */
		const val DB_SCHEMA_FIELD = "databaseSchemaVersion"
	}

	/**
	 * Builds a single ContentObject from a RealmObject
	 */
	private fun buildContentObjectFromRealm(dro: DynamicRealmObject): ContentObject? {

		// Shared by getContentObject; both getContentObjects overloads repeat the same column
		// mapping inline, so a change to the ContentObject columns must be made in all three
		// places.
		val id = dro.getString("id")
		// parentId, rootId and thumbnailUrl are nullable columns and are checked with isNull
		// before being read.
		val parentId = if (dro.isNull("parentId")) null else dro.getString("parentId")
		val rootId = if (dro.isNull("rootId")) null else dro.getString("rootId")
		val title = dro.getString("title")
		val subtitle = dro.getString("subtitle")
		val accessibility = AccessLevel.fromString(dro.getString("access"))
		val visibility = VisibilityLevel.fromString(dro.getString("visibility"))
		val order = dro.getInt("order")
		val thumbnail = if (dro.isNull("thumbnailUrl")) null else dro.getString("thumbnailUrl")
		val displayType = ContentObjectType.fromString(dro.getString("type"))

		// A row whose access, visibility or type string does not parse into its enum yields null
		// instead of a ContentObject, so callers get nothing for that row.
		if (accessibility != null && visibility != null && displayType != null) {
			return ContentObject(
				id,
				parentId,
				rootId,
				title,
				subtitle,
				accessibility,
				visibility,
				order,
				thumbnail,
				displayType
			)
		}

		return null

	}

	/**
	 * Builds a DownloadRecord object from a RealmObject
	 */
	private fun buildDownloadRecordFromRealmObject(dro: DynamicRealmObject): DownloadRecord {

		// The non-null assertions throw if any of these columns is null, so every DownloadRecord
		// row must have been written by addDownloadRecord with all of them set.
		val id = dro.getString("id")!!
		val queueTime = dro.getLong("queueTime")
		val downloadSerial = dro.getInt("downloadSerial")
		val contentId = dro.getString("contentId")!!
		// downloadId is the one nullable column here: a record has none until it is set through
		// addDownloadRecord or updateDownloadRecord.
		val downloadId = if (dro.isNull("downloadId")) null else dro.getLong("downloadId")
		val sourceUrl = dro.getString("sourceUrl")!!
		val localPath = dro.getString("localPath")!!
		val tempPath = dro.getString("tempPath")!!
		val downloadString = dro.getString("downloadStatus")!!
		// Stored statuses are the lowercased enum names written by addDownloadRecord and
		// updateDownloadRecord.
		val downloadStatus = DownloadRecord.getStatusFromString(downloadString)

		// The arguments are positional and differ from the read order: downloadId comes before
		// contentId and tempPath before localPath, so any reordering must follow the
		// DownloadRecord constructor.
		return DownloadRecord(
			id,
			queueTime,
			downloadSerial,
			downloadId,
			contentId,
			sourceUrl,
			tempPath,
			localPath,
			downloadStatus
		)

	}

	/**
	 * Builds an Issue object from a RealmObject
	 */
	private fun buildIssueFromRealmObject(dro: DynamicRealmObject): Issue {

		// Only id and publishDate go through the constructor; every other column is copied onto
		// the new Issue afterwards.
		val id = dro.getString("id")!!
		val publishDate = dro.getLong("publishDate")
		val issue = Issue(id, publishDate)
		// owned is read back as stored; addIssue keeps the stored value on re-insert, and only
		// updateIssue changes it.
		val owned = dro.getBoolean("owned")

		issue.owned = owned
		issue.downloadStatus = Issue.getStatusFromString(dro.getString("downloadStatus"))
		issue.special = dro.getBoolean("special")
		issue.legacyIssueId = dro.getString("legacyIssueId")
		// Throws if legacyType is null; addIssue and updateIssue always write it through toString.
		val formatVal: String = dro.getString("legacyType")!!
		issue.legacyType = Issue.getPdfFormatFromString(formatVal)
		issue.hidden = dro.getBoolean("hidden")
		issue.free = dro.getBoolean("free")
		issue.legacyUrl = dro.getString("legacyUrl")
		issue.productSku = dro.getString("productSku")
		issue.issueDescription = dro.getString("description")
		issue.lastOpenedPage = dro.getInt("lastOpenedPage")

		// it's split by comma so hopefully the filenames don't have commas in them :/
		if (dro.hasField("screenshotUrls")) {
			// The column exists in every Issue schema this class creates, so the else branch only
			// runs for a table that lacks it.
			val screenshotUrlCommaString: String? = dro.getString("screenshotUrls")
			if (screenshotUrlCommaString != null) {
				if (screenshotUrlCommaString.isNotEmpty()) {
					// Joined with commas by addIssue and updateIssue, so "a.jpg,b.jpg" comes back
					// as ["a.jpg", "b.jpg"]; a null or empty column leaves screenshotUrls at
					// whatever the Issue constructor set.
					issue.screenshotUrls = screenshotUrlCommaString.split(",")
				}
			}
		} else {
			// no screenshot field in this schema, so default to an empty list
			issue.screenshotUrls = listOf()
		}

		// handle the absolute paths of the legacy Pdf Issue
		val legacyRoot: String? = dro.getString("legacyRoot")
		// The stored paths are the File.path strings written by addIssue and updateIssue, turned
		// back into File objects; a null column gives a null File.
		issue.legacyRootDirectory = if (legacyRoot != null) File(legacyRoot) else null
		val legacyManifest: String? = dro.getString("legacyManifest")
		issue.legacyManifestFile = if (legacyManifest != null) File(legacyManifest) else null

		return issue

	}

	/**
	 * Builds a product object from the mapped objects
	 */
	private fun buildProductFromRealm(rP: DynamicRealmObject): PurchasableProduct? {

		// parse the should-be fields for sanity
		val type = PurchasableProductType.fromString(rP.getString("type")!!)
		// An unknown type string makes the whole product unreadable; getProducts skips such rows
		// and getProduct returns null for them.
		if (type === null) {
			return null
		}

		// see if we can retrieve any fields that exist
		val sku = rP.getString("sku")!!
		// The hasField checks let rows from a table missing a column still be read, with that
		// value left null.
		val alias = if (rP.hasField("alias")) rP.getString("alias") else null
		val friendly = if (rP.hasField("friendly")) rP.getString("friendly") else null
		val promo = if (rP.hasField("promo")) rP.getString("promo") else null

		// instantiate the basic product
		val product = PurchasableProduct(sku, type, alias, friendly, promo)

		// Each optional price or period field is copied only when its column exists and is not
		// null, so absent values keep the defaults of PurchasableProduct.
		if (rP.hasField("priceTag") && !rP.isNull("priceTag")) {
			product.priceTag = rP.getString("priceTag")
		}

		// priceMicros, introductoryMicros and introductoryCycles are primitive columns made
		// nullable in setupSchemas, so isNull is needed before getLong or getInt.
		if (rP.hasField("priceMicros") && !rP.isNull("priceMicros")) {
			product.priceMicros = rP.getLong("priceMicros")
		}

		if (rP.hasField("subsPeriod") && !rP.isNull("subsPeriod")) {
			product.subsPeriodString = rP.getString("subsPeriod")
		}

		if (rP.hasField("currencyCode") && !rP.isNull("currencyCode")) {
			product.currencyCode = rP.getString("currencyCode")
		}

		// The four introductory fields are written together by writeProduct: all null when there
		// is no introductory period, otherwise set one by one.
		if (rP.hasField("introductoryMicros") && !rP.isNull("introductoryMicros")) {
			product.introductoryPriceMicros = rP.getLong("introductoryMicros")
		}

		if (rP.hasField("introductoryTag") && !rP.isNull("introductoryTag")) {
			product.introductoryPriceTag = rP.getString("introductoryTag")
		}

		if (rP.hasField("introductoryPeriod") && !rP.isNull("introductoryPeriod")) {
			product.introductoryPricePeriod = rP.getString("introductoryPeriod")
		}

		if (rP.hasField("introductoryCycles") && !rP.isNull("introductoryCycles")) {
			product.introductoryPriceCycles = rP.getInt("introductoryCycles")
		}

		if (rP.hasField("freeTrialPeriod") && !rP.isNull("freeTrialPeriod")) {
			product.freeTrialPeriod = rP.getString("freeTrialPeriod")
		}

		return product

	}

	/**
	 * Builds a purchase object from the mapped objects
	 */
	private fun buildPurchaseFromRealm(
		p: PurchasableProduct,
		rT: DynamicRealmObject
	): PurchasedProduct? {

		// The purchase is tied to the product the caller already found by sku; only timestamp,
		// seller, token and ifsId come from this row.
		val timestamp = rT.getLong("purchaseTimestamp")
		// A seller string that does not parse ends the build with null, and getPurchases then
		// skips the row.
		val seller = PurchasedProduct.getSellerFromString(rT.getString("seller")!!) ?: return null
		val product = PurchasedProduct(p, timestamp, seller)

		// token and ifsId are assigned only when present, so a null column leaves the
		// PurchasedProduct default untouched.
		if (rT.hasField("token")) {
			val token = rT.getString("token")
			if (token != null) {
				product.purchaseToken = token
			}
		}

		if (rT.hasField("ifsId")) {
			val ifsId = rT.getString("ifsId")
			if (ifsId != null) {
				product.ifsId = ifsId
			}
		}

		return product

	}

	/**
	 * Every instance, copy, delete and existence check in this class uses this same configuration,
	 * so all of them point at the one file named by REALM_FILENAME.
	 */
	private fun createConfig(): RealmConfiguration {
		return RealmConfiguration
			.Builder()
			.name(REALM_FILENAME)
			.build()
	}

	/**
	 * Query the contentobjects from Realm.
	 * If parentId is set to null the top level objects (those with a null parentId) will be returned
	 */
	private fun getContentObjects(
		r: DynamicRealm,
		parentId: String?,
		nestedObjects: Boolean,
		level: Int
	): List<ContentObject> {

		// Results are collected into a plain list while the realm passed in by the caller is still
		// open.
		val contentObjects = mutableListOf<ContentObject>()

		// Siblings are ordered by the order column from highest to lowest; a null parentId selects
		// rows whose parentId column is null.
		val contentObjectRealmResults = if (parentId != null) {
			// children of the specified parent ID
			r.where(ContentObject::class.java.simpleName)
				.equalTo("parentId", parentId)
				.sort("order", Sort.DESCENDING)
				.findAll()

		} else {
			// top-level objects have no parent ID
			r.where(ContentObject::class.java.simpleName).isNull("parentId")
				.sort("order", Sort.DESCENDING)
				.findAll()

		}

		// map these results into ContentObjects and add them to the final list
		for (co in contentObjectRealmResults) {
			// The row's own parentId column is not read; the parentId argument is put on each
			// built object, which is null for the top level.
			val id = co.getString("id")
			val rootId = if (co.isNull("rootId")) null else co.getString("rootId")
			val title = co.getString("title")
			val subtitle = co.getString("subtitle")
			val accessibility = AccessLevel.fromString(co.getString("access"))
			val visibility = VisibilityLevel.fromString(co.getString("visibility"))
			val order = co.getInt("order")
			val thumbnail = if (co.isNull("thumbnailUrl")) null else co.getString("thumbnailUrl")
			val displayType = ContentObjectType.fromString(co.getString("type"))
			// Rows whose enum strings do not parse are dropped together with their whole subtree,
			// since the recursion only runs for rows that were built.
			if (accessibility != null && visibility != null && displayType != null) {
				val coObj = ContentObject(
					id,
					parentId,
					rootId,
					title,
					subtitle,
					accessibility,
					visibility,
					order,
					thumbnail,
					displayType
				)

				contentObjects.add(coObj)

				// Children are appended right after their parent, giving a depth-first order:
				// top-level A (order 2) with child A1 and top-level B (order 1) give [A, A1, B].
				if (nestedObjects) {
					// also retrieve any child ContentObjects by making recursive calls
					// there is no recursion depth control so the interface hierarchy needs to be managed at the API call level
					for (nestedObj in getContentObjects(r, coObj.id, nestedObjects, level + 1)) {
						contentObjects.add(nestedObj)
					}

				}

			}

		}

		// The list is empty when the parent has no children or every row failed to parse.
		return contentObjects

	}

	/**
	 * Return a new Realm object
	 */
	private fun newRealm(): DynamicRealm {
		// Each call opens a new instance that the caller must close; the public methods do this
		// with use.
		return DynamicRealm.getInstance(createConfig())
	}

	/**
	 * Checks schema version and makes changes to the database as necessary
	 */
	private fun setupSchemas(r: DynamicRealm, dbVersion: Long): Boolean {

		// Runs inside the transaction opened just below, and is called only from initialise after
		// the stored version has been read.
		Log.i(
			TAG,
			"Checking schemas, current database schema is $dbVersion and latest version is $LATEST_SCHEMA_VERSION"
		)

		/*
		NEVER EDIT ANY DATABASE SCHEMAS THAT EXISTED PRIOR TO INITIAL VERSION: ONLY ADD NEW ONES PLEASE!
		if you have to modify them, every existing app which uses realm will crash and it'll be consequence free development
		for the poor schmuck developing the next version of the app
		 */

		var thisVersion = dbVersion
		// Schema changes on a DynamicRealm need a write transaction, so it is opened before any
		// table is created, removed or altered.
		val schema = r.schema
		r.beginTransaction()

		// no recorded version: create any missing schemas at the latest version
		if (thisVersion == 0L) {

			// Version 0 means no version row was found: every table that is missing is created
			// with its latest set of columns, and tables that already exist are left as they are.
			if (!schema.contains(StorefrontTab::class.java.simpleName)) {
				Log.w(TAG, "- No StorefrontTab schema! Creating it now")
				schema
					.create(StorefrontTab::class.java.simpleName)
					.addField("title", String::class.java, FieldAttribute.PRIMARY_KEY)
					.addField("displayType", String::class.java)
					.addField("url", String::class.java)
			}

			if (!schema.contains(ContentObject::class.java.simpleName)) {
				// create a dynamic schema for ContentObject records
				Log.w(TAG, "- No ContentObject schema! Creating it now")
				// id is the primary key, so addContentObject and addContentObjects can look rows
				// up by id and createObject can be given the id.
				schema
					.create(ContentObject::class.java.simpleName)
					.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
					.addField("parentId", String::class.java)
					.addField("rootId", String::class.java)
					.addField("title", String::class.java)
					.addField("subtitle", String::class.java)
					.addField("access", String::class.java)
					.addField("visibility", String::class.java)
					.addField("order", Int::class.javaPrimitiveType)
					.addField("thumbnailUrl", String::class.java)
					.addField("type", String::class.java)
			}

			if (!schema.contains(PurchasableProduct::class.java.simpleName)) {
				Log.w(TAG, "- No Product schema! Creating it now")
				// Nullable primitive columns need setNullable after addField, since addField with
				// a primitive type creates a non-null column.
				schema
					.create(PurchasableProduct::class.java.simpleName)
					.addField("sku", String::class.java, FieldAttribute.PRIMARY_KEY)
					.addField("type", String::class.java)
					.addField("alias", String::class.java)
					.addField("friendly", String::class.java)
					.addField("promo", String::class.java)
					.addField("priceTag", String::class.java)
					.addField("priceMicros", Long::class.javaPrimitiveType)
					.setNullable("priceMicros", true)
					.addField("subsPeriod", String::class.java)
					.addField("currencyCode", String::class.java)
					// optional introductory price fields
					.addField("introductoryMicros", Long::class.javaPrimitiveType)
					.setNullable("introductoryMicros", true)
					.addField("introductoryTag", String::class.java)
					.addField("introductoryPeriod", String::class.java)
					.addField("introductoryCycles", Int::class.javaPrimitiveType)
					.setNullable("introductoryCycles", true)
					.addField("freeTrialPeriod", String::class.java)
			}

			if (!schema.contains(PurchasedProduct::class.java.simpleName)) {
				// add purchases to the database
				Log.w(TAG, "- No PurchasedProduct schema! Creating it now")
				// This table has no primary key: a purchase is identified by sku and
				// purchaseTimestamp together, which addPurchase checks before creating a row.
				schema
					.create(PurchasedProduct::class.java.simpleName)
					.addField("sku", String::class.java)
					.addField("purchaseTimestamp", Long::class.javaPrimitiveType)
					.addField("seller", String::class.java)
					.addField("token", String::class.java)
					.addField("ifsId", String::class.java)
			}

			if (!schema.contains(Issue::class.java.simpleName)) {
				// create a schema for Issue Realm Objects and add the initial columns
				Log.w(TAG, "- No Issue schema! Creating it now")
				// Every column read by buildIssueFromRealmObject is created here, including
				// screenshotUrls and lastOpenedPage, which older databases receive through the
				// migrations below.
				schema
					.create(Issue::class.java.simpleName)
					.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
					.addField("publishDate", Long::class.javaPrimitiveType)
					.addField("owned", Boolean::class.javaPrimitiveType)
					.addField("downloadStatus", String::class.java)
					.addField("hidden", Boolean::class.javaPrimitiveType)
					.addField("free", Boolean::class.javaPrimitiveType)
					.addField("special", Boolean::class.javaPrimitiveType)
					.addField("legacyIssueId", String::class.java)
					.addField("legacyType", String::class.java)
					.addField("legacyUrl", String::class.java)
					.addField("legacyRoot", String::class.java)
					.addField("legacyManifest", String::class.java)
					.addField("description", String::class.java)
					.addField("productSku", String::class.java)
					// it's a comma separated list of screenshot assets but it's not a pkey :/
					.addField("screenshotUrls", String::class.java)
					.addField("lastOpenedPage", Int::class.javaPrimitiveType)

			}

			if (!schema.contains(Article::class.java.simpleName)) {
				Log.w(TAG, "- No Article schema! Creating it now")
				schema
					.create(Article::class.java.simpleName)
					.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
					.addField("articleFormat", String::class.java)
					.addField("contentUrl", String::class.java)
			}

			if (!schema.contains(Section::class.java.simpleName)) {
				// create a schema for Sections
				Log.w(TAG, "- No Section schema! Creating it now")
				schema
					.create(Section::class.java.simpleName)
					.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)

			}

			if (!schema.contains(CarouselItem::class.java.simpleName)) {
				Log.w(TAG, "- No CarouselItem schema! Creating it now")
				// CarouselItem and FooterItem rows have no primary key and are always replaced as
				// a whole by setCarouselItems and setFooterItems.
				schema
					.create(CarouselItem::class.java.simpleName)
					.addField("carouselType", String::class.java)
					.addField("marketingAction", String::class.java)
					.addField("link", String::class.java)
					.addField("filePath", String::class.java)
					.addField("filePathMobile", String::class.java)
					.addField("timestamp", Long::class.java)
					.addField("adaptDeepLink", String::class.java)

			}

			if (!schema.contains(FooterItem::class.java.simpleName)) {
				Log.w(TAG, "- No FooterItem schema! Creating it now")
				schema
					.create(FooterItem::class.java.simpleName)
					.addField("marketingAction", String::class.java)
					.addField("link", String::class.java)
					.addField("filePath", String::class.java)
					.addField("filePathMobile", String::class.java)
					.addField("timestamp", Long::class.java)
					.addField("adaptDeepLink", String::class.java)

			}

			if (!schema.contains(InterfaceFeed::class.java.simpleName)) {
				Log.w(TAG, "- No InterfaceFeed schema! Creating it now")
				// Only a single row is kept: setInterfaceFeedDetails deletes all rows before
				// writing one.
				schema
					.create(InterfaceFeed::class.java.simpleName)
					.addField("checksum", String::class.java)
					.addField("lastChecked", Long::class.javaPrimitiveType)
			}

			if (!schema.contains(SubscriptionPage::class.java.simpleName)) {
				Log.w(TAG, "- No SubscriptionPage schema! Creating it now")
				schema
					.create(SubscriptionPage::class.java.simpleName)
					.addField("url", String::class.java)
					.addField("issuesPerYear", Int::class.javaPrimitiveType)
					.addField("promoText", String::class.java)
					.addField("product", String::class.java)
			}

			if (!schema.contains(LegacyPdfIssue::class.java.simpleName)) {
				Log.w(TAG, "- No LegacyPdfIssue schema! Creating it now")
				schema
					.create(LegacyPdfIssue::class.java.simpleName)
					.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
					.addField("issueId", Int::class.javaPrimitiveType)
					.addField("manifestJsonString", String::class.java)
					.addField("directory", String::class.java)

			}

			if (!schema.contains(DownloadRecord::class.java.simpleName)) {
				Log.w(TAG, "- No DownloadRecord schema! Creating it now")
				// queueTime groups downloads into batches; the batch, failed and remaining
				// download queries all filter on it.
				schema
					.create(DownloadRecord::class.java.simpleName)
					.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
					.addField("queueTime", Long::class.javaPrimitiveType)
					.addField("downloadSerial", Long::class.javaPrimitiveType)
					.addField("downloadId", Long::class.javaPrimitiveType)
					// set the downloadId to nullable since there is no downloadId right after it's been created
					.setNullable("downloadId", true)
					.addField("contentId", String::class.java)
					.addField("sourceUrl", String::class.java)
					.addField("tempPath", String::class.java)
					.addField("localPath", String::class.java)
					.addField("downloadStatus", String::class.java)
			}

			if (!schema.contains(DSBCredential::class.java.simpleName)) {
				Log.w(TAG, "- No DSB table schema! Creating it now")
				// No primary key; setDsbCredentials updates the first row or creates one, so
				// normally at most one row exists.
				schema
					.create(DSBCredential::class.java.simpleName)
					.addField("username", String::class.java)
					.addField("token", String::class.java)
			}

			if (!schema.contains(DynamicScreen::class.java.simpleName)) {
				Log.w(TAG, "- No DynamicScreen table schema! Creating it now")
				// id is the primary key, so setDynamicScreens fails if it is given two screens
				// with the same id.
				schema
					.create(DynamicScreen::class.java.simpleName)
					.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
					.addField("title", String::class.java)  // navigation bar title
					.addField("menuString", String::class.java)  // text that displays in generated drawer menu
					.addField("json", String::class.java)
			}

			if (!schema.contains(BooleanAppPreference::class.java.simpleName)) {
				Log.w(TAG, "- No BooleanAppPreference table schema! Creating it now")
				// The three preference tables share the key and value layout and differ only in
				// the type of the value column.
				schema
					.create(BooleanAppPreference::class.java.simpleName)
					.addField("key", String::class.java, FieldAttribute.PRIMARY_KEY)
					.addField("value", Boolean::class.javaPrimitiveType)
			}

			if (!schema.contains(LongAppPreference::class.java.simpleName)) {
				Log.w(TAG, "- No LongAppPreference table schema! Creating it now")
				schema
					.create(LongAppPreference::class.java.simpleName)
					.addField("key", String::class.java, FieldAttribute.PRIMARY_KEY)
					.addField("value", Long::class.javaPrimitiveType)
			}

			if (!schema.contains(StringAppPreference::class.java.simpleName)) {
				Log.w(TAG, "- No StringAppPreference table schema! Creating it now")
				schema
					.create(StringAppPreference::class.java.simpleName)
					.addField("key", String::class.java, FieldAttribute.PRIMARY_KEY)
					.addField("value", String::class.java)
			}

			// Tables created above already have the latest columns, so jumping to 8 skips every
			// migration step below.
			thisVersion = 8
		}

		// For stored versions 1 to 3 both tables are dropped and rebuilt, so all existing carousel
		// and footer rows are lost.
		if (thisVersion < 4) {
			// schema 4 - recreate the carousel and footer item schemas

			if (schema.contains(CarouselItem::class.java.simpleName)) {
				schema.remove(CarouselItem::class.java.simpleName)
			}

			if (schema.contains(FooterItem::class.java.simpleName)) {
				schema.remove(FooterItem::class.java.simpleName)
			}

			if (!schema.contains(CarouselItem::class.java.simpleName)) {
				Log.w(TAG, "- No CarouselItem schema! Creating it now")
				schema
					.create(CarouselItem::class.java.simpleName)
					.addField("carouselType", String::class.java)
					.addField("marketingAction", String::class.java)
					.addField("link", String::class.java)
					.addField("filePath", String::class.java)
					.addField("filePathMobile", String::class.java)
					.addField("timestamp", Long::class.java)
					.addField("adaptDeepLink", String::class.java)

			}

			if (!schema.contains(FooterItem::class.java.simpleName)) {
				Log.w(TAG, "- No FooterItem schema! Creating it now")
				schema
					.create(FooterItem::class.java.simpleName)
					.addField("marketingAction", String::class.java)
					.addField("link", String::class.java)
					.addField("filePath", String::class.java)
					.addField("filePathMobile", String::class.java)
					.addField("timestamp", Long::class.java)
					.addField("adaptDeepLink", String::class.java)

			}

			thisVersion = 4
		}

		// schema.get returns null when the Issue table is missing, and the safe call then skips
		// the change.
		if (thisVersion < 5) {
			// schema 5 - track last opened page
			schema.get(Issue::class.java.simpleName)?.addField(
				"lastOpenedPage",
				Int::class.java
			)
			thisVersion = 5
		}

		// Adds the introductory price and free trial columns to an existing product table; each
		// call in the chain is skipped if the table is missing.
		if (thisVersion < 6) {
			// schema 6 - track trialling user introductory properties
			val pProduct = schema.get(PurchasableProduct::class.java.simpleName)
			pProduct?.addField("introductoryMicros", Long::class.javaPrimitiveType)
				?.setNullable("introductoryMicros", true)
				?.addField("introductoryTag", String::class.java)?.addField("introductoryPeriod", String::class.java)
				?.addField("introductoryCycles", Int::class.javaPrimitiveType)?.setNullable("introductoryCycles", true)
				?.addField("freeTrialPeriod", String::class.java)

			thisVersion = 6
		}

		// Removes all rows from InterfaceFeed but keeps the table. For example, stored version 3
		// runs the steps for 4, 5, 6 and 8 and ends at 8, while stored version 6 or 7 runs only
		// this step.
		if (thisVersion < 8) {
			// schema 8 - remove interface feed database details
			r.delete(InterfaceFeed::class.java.simpleName)
			thisVersion = 8
		}

		// update db version field
		if (dbVersion != thisVersion) {
			// The version is stored as an ordinary LongAppPreference row under DB_SCHEMA_FIELD.
			var realmVersionDO =
				r.where(LongAppPreference::class.java.simpleName).equalTo("key", DB_SCHEMA_FIELD)
					.findAll().firstOrNull()

			// create the records if they've never been created before
			if (realmVersionDO == null) {
				// Created with DB_SCHEMA_FIELD as its primary key; on a fresh database the
				// LongAppPreference table was created earlier in this same transaction.
				realmVersionDO = r.createObject(LongAppPreference::class.java.simpleName, DB_SCHEMA_FIELD)
			}

			realmVersionDO?.set("value", thisVersion)
			// The transaction is committed in this branch, together with the version row, only
			// when a step above changed the version.
			r.commitTransaction()

			Log.i(TAG, "- Realm schema updated to version $thisVersion")

		} else {
			Log.i(TAG, "- No schema changes to apply")
		}

		// true when the schema version has changed
		return dbVersion != thisVersion
	}

	/**
	 * Helper function to write a purchases product values to Realm
	 * @param purchasable PurchasableProduct containing values to write
	 * @param rProduct DynamicRealmObject to be updated, must not be null
	 */
	private fun writeProduct(purchasable: PurchasableProduct, rProduct: DynamicRealmObject) {

		// The type is stored uppercased with the default locale and read back through
		// PurchasableProductType.fromString in buildProductFromRealm.
		val locale = Locale.getDefault()
		val productString = purchasable.productType.toString().uppercase(locale)
		rProduct["type"] = productString

		// setString accepts null, so optional text fields are cleared when the product has no
		// value for them.
		rProduct.setString("alias", purchasable.marketingAlias)
		rProduct.setString("friendly", purchasable.productFriendlyName)
		rProduct.setString("promo", purchasable.promotionalText)
		rProduct.setString("priceTag", purchasable.priceTag)
		rProduct.setString("currencyCode", purchasable.currencyCode)
		rProduct.setString("subsPeriod", purchasable.subsPeriodString)

		// priceMicros is nullable, so a missing price is written as null rather than as zero.
		val microVal = purchasable.priceMicros
		if (microVal != null) {
			rProduct.setLong("priceMicros", microVal.toLong())
		} else {
			rProduct.setNull("priceMicros")
		}

		// these are all optional fields and the period determines whether the others are set
		// if there's a period set, there's one set (hopefully) valid one
		// any existing ones are set to null since products are not generally created fresh
		val introPeriod = purchasable.introductoryPricePeriod

		// With no introductory period, all four introductory columns are cleared, so values kept
		// from an earlier write do not survive.
		if (introPeriod == null) {
			rProduct.setNull("introductoryCycles")
			rProduct.setNull("introductoryTag")
			rProduct.setNull("introductoryPeriod")
			rProduct.setNull("introductoryMicros")

		} else {
			// With a period set, each of the other three introductory fields is written or cleared
			// on its own.
			rProduct["introductoryPeriod"] = introPeriod

			val tagVal = purchasable.introductoryPriceTag
			if (tagVal == null) {
				rProduct.setNull("introductoryTag")
			} else {
				rProduct.setString("introductoryTag", tagVal)
			}

			val intCyclesVal = purchasable.introductoryPriceCycles
			if (intCyclesVal == null) {
				rProduct.setNull("introductoryCycles")
			} else {
				rProduct.setInt("introductoryCycles", intCyclesVal)
			}

			val intMicroVal = purchasable.introductoryPriceMicros
			if (intMicroVal == null) {
				rProduct.setNull("introductoryMicros")
			} else {
				rProduct.setLong("introductoryMicros", intMicroVal)
			}
		}

		// finally, do the same for free trial period
		val trialPeriod = purchasable.freeTrialPeriod
		// The free trial period is handled separately from the introductory fields: it is written
		// or cleared whatever the introductory period is.
		if (trialPeriod == null) {
			rProduct.setNull("freeTrialPeriod")
		} else {
			rProduct["freeTrialPeriod"] = trialPeriod
		}
	}

	/**
	 * Helper function to write a purchase objects values to Realm
	 * @param purchase PurchasedProduct containing values to write
	 * @param rPurchase DynamicRealmObject to be updated, must not be null
	 */
	private fun writePurchase(
		purchase: PurchasedProduct,
		rPurchase: DynamicRealmObject
	) {
		// sku and purchaseTimestamp are the pair that addPurchase, updatePurchase and getPurchase
		// use to find a purchase row.
		rPurchase["sku"] = purchase.purchasableProduct.productSku
		rPurchase["purchaseTimestamp"] = purchase.purchaseTimestamp

		val locale = Locale.getDefault()
		// The seller is stored lowercased with the default locale.
		rPurchase["seller"] = purchase.seller.toString().lowercase(locale)
		rPurchase.setString("ifsId", purchase.ifsId)
		rPurchase.setString("token", purchase.purchaseToken)
	}

	/**
	 * Upsert by id: the existing row is updated, or a new one is created with the id as its
	 * primary key.
	 */
	override fun addArticle(i: Article) {
		newRealm().use { r ->
			r.beginTransaction()
			val pRealm = r
				.where(Article::class.java.simpleName)
				.equalTo("id", i.id)
				.findFirst() ?: r.createObject(Article::class.java.simpleName, i.id)

			// The format is stored through toString and parsed back through
			// ArticleContentType.fromString in getArticle.
			pRealm["articleFormat"] = i.articleContentType.toString()
			pRealm["contentUrl"] = i.contentUrl

			r.commitTransaction()
		}
	}

	/**
	 * Adds a content object
	 */
	override fun addContentObject(o: ContentObject) {

		// Upsert by id inside one transaction; every column except id is overwritten from the
		// supplied object.
		newRealm().use { r ->

			r.beginTransaction()
			val pRealm = (r
				.where(ContentObject::class.java.simpleName)
				.equalTo("id", o.id)
				.findFirst()
				?: r.createObject(ContentObject::class.java.simpleName, o.id)
					)

			// Nullable values go through setString so that null clears the column.
			pRealm.setString("parentId", o.parentId)
			pRealm.setString("rootId", o.rootId)
			pRealm["title"] = o.title
			pRealm.setString("subtitle", o.subtitle)
			pRealm["access"] = o.accessibility.toString()
			pRealm["visibility"] = o.visibilityLevel.toString()
			pRealm["order"] = o.order
			pRealm.setString("thumbnailUrl", o.thumbnail)
			pRealm["type"] = o.displayType.toString()
			r.commitTransaction()

		}

	}

	/**
	 * One transaction covers the whole list, so either all objects are written or none are. If two
	 * entries share an id, the lookup finds the row created earlier in the same transaction and
	 * the later entry wins.
	 */
	override fun addContentObjects(o: List<ContentObject>) {

		newRealm().use { r ->

			r.beginTransaction()
			for (c in o) {
				val pRealm = (r
					.where(ContentObject::class.java.simpleName)
					.equalTo("id", c.id)
					.findFirst()
					?: r.createObject(ContentObject::class.java.simpleName, c.id)
					)

				pRealm.setString("parentId", c.parentId)
				pRealm.setString("rootId", c.rootId)
				pRealm["title"] = c.title
				pRealm.setString("subtitle", c.subtitle)
				pRealm["access"] = c.accessibility.toString()
				pRealm["visibility"] = c.visibilityLevel.toString()
				pRealm["order"] = c.order
				pRealm.setString("thumbnailUrl", c.thumbnail)
				pRealm["type"] = c.displayType.toString()
			}

			r.commitTransaction()

		}
	}

	/**
	 * Upsert by id; every column is overwritten, including downloadId, which is cleared when the
	 * record has none.
	 */
	override fun addDownloadRecord(i: DownloadRecord) {
		newRealm().use { r ->
			r.beginTransaction()
			val res = r
				.where(DownloadRecord::class.java.simpleName)
				.equalTo("id", i.id)
				.findFirst()
				?: r.createObject(
					DownloadRecord::class.java.simpleName,
					i.id
				)

			res.set("queueTime", i.queueTime)
			res.set("downloadSerial", i.downloadSerial)

			val downloadId = i.downloadId
			if (downloadId != null) {
				res.setLong("downloadId", downloadId)
			} else {
				res.setNull("downloadId")
			}

			res["contentId"] = i.contentObjectId
			res["sourceUrl"] = i.sourceUrl
			res["tempPath"] = i.tempPath
			res["localPath"] = i.localFilePath
			val locale = Locale.getDefault()
			// Status is lowercased with the default locale; every status filter in this class
			// compares against this lowercase form.
			res["downloadStatus"] = i.downloadStatus.toString().lowercase(locale)

			r.commitTransaction()
		}
	}

	/**
	 * Upsert by id that keeps ownership: owned is taken from the stored row when there is one and
	 * is false for a new row, so the supplied Issue's owned value is not written.
	 */
	override fun addIssue(i: Issue) {
		newRealm().use { r ->
			r.beginTransaction()

			// search for existing put and copy the original ownership status if it already exists
			val res = r
				.where(Issue::class.java.simpleName)
				.equalTo("id", i.id)
				.findFirst()

			val pObj = res ?: r.createObject(Issue::class.java.simpleName, i.id)
			// Only updateIssue writes the owned flag from the Issue object.
			val owned: Boolean = res?.getBoolean("owned") ?: false

			// add as per created items
			pObj["publishDate"] = i.publishDate
			pObj["owned"] = owned
			// downloadStatus is stored through toString without changing case, and getIssues
			// filters with the same toString form.
			pObj.setString("downloadStatus", i.downloadStatus?.toString())
			pObj["special"] = i.special
			pObj.setString("legacyIssueId", i.legacyIssueId)
			pObj["hidden"] = i.hidden
			pObj["free"] = i.free
			pObj["legacyType"] = i.legacyType.toString()
			pObj.setString("productSku", i.productSku)
			pObj.setString("description", i.issueDescription)
			pObj.setString("legacyUrl", i.legacyUrl)
			pObj.setString("legacyRoot", i.legacyRootDirectory?.path)
			pObj.setString("legacyManifest", i.legacyManifestFile?.path)
			// A null screenshot list stores null; the list is joined with commas, as
			// buildIssueFromRealmObject expects when it splits the column.
			pObj.setString("screenshotUrls", i.screenshotUrls?.joinToString(","))
			// A null lastOpenedPage is stored as 0.
			pObj.setInt("lastOpenedPage", i.lastOpenedPage ?: 0)

			r.commitTransaction()
		}
	}

	/**
	 * Upsert by id; issueId, manifest and directory are always overwritten, unlike
	 * updateLegacyIssue, which keeps an existing manifest when given an empty one.
	 */
	override fun addLegacyIssue(i: LegacyPdfIssue) {
		newRealm().use { r ->
			r.beginTransaction()
			val pIssue = r
				.where(LegacyPdfIssue::class.java.simpleName)
				.equalTo("id", i.id)
				.findFirst()
				?: r.createObject(LegacyPdfIssue::class.java.simpleName, i.id)

			pIssue["issueId"] = i.issueId
			pIssue["manifestJsonString"] = i.manifestJsonString
			pIssue["directory"] = i.issueFolderLocation
			r.commitTransaction()
		}
	}

	/**
	 * Upsert by sku; always returns true.
	 */
	override fun addProduct(p: PurchasableProduct): Boolean {

		// these are actually upserts but since functionality is per-store specific, it makes a good deal more
		// sense to define them as adds in the context of PurchaseService listeners

		newRealm().use { r ->
			r.beginTransaction()
			val pProduct = r
				.where(PurchasableProduct::class.java.simpleName)
				.equalTo("sku", p.productSku)
				.findAll()
				.firstOrNull()
				?: r.createObject(PurchasableProduct::class.java.simpleName, p.productSku)

			writeProduct(p, pProduct)
			r.commitTransaction()
		}

		return true

	}

	/**
	 * Inserts only: returns false when a purchase with the same sku and timestamp already exists,
	 * and true after a new row is written.
	 */
	override fun addPurchase(p: PurchasedProduct): Boolean {

		// these are actually upserts but since functionality is per-store specific, it makes a good deal more
		// sense to define them as adds in the context of PurchaseService listeners
		newRealm().use { r ->
			r.beginTransaction()
			val pPurchase = r
				.where(PurchasedProduct::class.java.simpleName)
				.equalTo("sku", p.purchasableProduct.productSku)
				.equalTo("purchaseTimestamp", p.purchaseTimestamp)
				.findAll()

			if (!pPurchase.isEmpty()) {
				return false
			}

			// createObject is called without a key because the PurchasedProduct table has no
			// primary key.
			val pPurchase2 = r.createObject(PurchasedProduct::class.java.simpleName)
			writePurchase(p, pPurchase2)
			r.commitTransaction()
		}

		return true
	}

	/**
	 * Only ensures that a row with this id exists, since the Section table has no other column.
	 */
	override fun addSection(i: Section) {

		newRealm().use { r ->
			r.beginTransaction()
			r
				.where(Section::class.java.simpleName)
				.equalTo("id", i.id)
				.findFirst()
				?: r.createObject(Section::class.java.simpleName, i.id)
			r.commitTransaction()
		}
	}

	/**
	 * Realm.init must run before the configuration is built; this only checks whether the realm
	 * file exists and does not open it.
	 */
	override fun checkIfInitialised(c: Context): Boolean {
		Realm.init(c)
		val cfg = createConfig()
		return File(cfg.path).exists()
	}

	/**
	 * Deletes every credential row, not only the first one that getDsbCredentials reads.
	 */
	override fun clearDsbCredentials() {

		// if there are DSB credentials in the database, clear them at this point
		Log.w(TAG, "Clearing DSB credentials...")
		newRealm().use { r ->
			r.beginTransaction()
			for (res in r
				.where(DSBCredential::class.java.simpleName)
				.findAll()) {
				res.deleteFromRealm()
			}
			r.commitTransaction()
		}

	}

	/**
	 * Deletes all InterfaceFeed rows, so getInterfaceFeedDetails returns null afterwards.
	 */
	override fun clearInterfaceFeedDetails() {

		// remove the stored interface feed details
		newRealm().use { r ->
			r.beginTransaction()
			r.delete(InterfaceFeed::class.java.simpleName)
			r.commitTransaction()
		}
	}

	/**
	 * Counts every ContentObject row, including rows that the read methods would drop because
	 * their enums fail to parse.
	 */
	override fun countContentObjects(): Long {
		newRealm().use { r ->
			return r
				.where(ContentObject::class.java.simpleName)
				.count()
		}
	}

	/**
	 * Returns false when no issue has this id, and true after deleting it.
	 */
	override fun deleteIssue(i: Issue): Boolean {
		newRealm().use { r ->
			r.beginTransaction()

			// this should just match one result so it shouldn't need to be a full list iterate
			val iObj = r
				.where(Issue::class.java.simpleName)
				.equalTo("id", i.id)
				.findFirst()
				?: return false

			iObj.deleteFromRealm()
			r.commitTransaction()

			return true
		}
	}

	/**
	 * Same pattern as deleteIssue, keyed by the legacy id string.
	 */
	override fun deleteLegacyIssue(id: String): Boolean {
		newRealm().use { r ->
			r.beginTransaction()

			// this should only ever match the one item
			val iObj = r
				.where(LegacyPdfIssue::class.java.simpleName)
				.equalTo("id", id)
				.findFirst() ?: return false

			iObj.deleteFromRealm()
			r.commitTransaction()

			return true
		}
	}

	/**
	 * Realm.deleteRealm throws while an instance of this configuration is still open; the
	 * exception is logged and false is returned.
	 */
	override fun dropDatabase(c: Context): Boolean {
		Log.w(TAG, "Dropping Realm database...")
		var success = false
		try {
			Realm.deleteRealm(createConfig())
			success = true
		} catch (ex: Exception) {
			Log.e(TAG, "Exception thrown while dropping database...")
			Log.e(TAG, "- ${ex.message}")
		}
		return success
	}

	override fun dumpDatabase(c: Context): Boolean {

		// copy the current database to a shareable file
		var success = false

		Log.v(TAG, "Copying Realm DB")
		// The millisecond timestamp keeps each dump name unique from one call to the next.
		val outputName = "database-dump-${System.currentTimeMillis()}.realm"
		val outputPath = File(c.filesDir, "database-dumps/$outputName")
		// mkdirs also creates a directory at outputPath itself and returns false when nothing had
		// to be created, which ends the dump.
		val exportDir = outputPath.mkdirs()
		if (!exportDir) {
			Log.e(TAG, "- Directory not created")
			return false
		}

		// Removes that empty directory again, leaving only its parent, so the path is free for
		// writeCopyTo.
		if (outputPath.exists()) {
			outputPath.delete()
		}

		newRealm().use { r ->
			r.writeCopyTo(outputPath)
		}

		// Success is judged only by whether the copy file exists afterwards.
		if (!outputPath.exists()) {
			Log.e(TAG, "- Error, database not copied")
		} else {
			Log.v(TAG, "- Copied to ${outputPath.path}")
			success = true
		}

		return success
	}

	/**
	 * Returns null when no article has this id or when its stored format does not parse.
	 */
	override fun getArticle(id: String): Article? {

		newRealm().use { r ->

			val existingDO = r
				.where(Article::class.java.simpleName)
				.equalTo("id", id)
				.findFirst() ?: return null

			// Throws if contentUrl or articleFormat is null; addArticle always writes both.
			val format = ArticleContentType.fromString(existingDO.getString("articleFormat")!!) ?: return null
			val contentUrl = existingDO.getString("contentUrl")!!

			existingDO.realm.close()

			return Article(id, format, contentUrl)
		}

	}

	/**
	 * Returns null when no preference has this key, so callers can tell an unset value apart from
	 * false.
	 */
	override fun getBooleanPreference(key: String): Boolean? {
		newRealm().use { r ->

			val existingDO = r
				.where(BooleanAppPreference::class.java.simpleName)
				.equalTo("key", key)
				.findFirst()
				?: return null

			return existingDO.getBoolean("value")
		}
	}

	/**
	 * Retrieve the carousel items from storage
	 * @return a list of CarouselItems, empty if none available
	 */
	override fun getCarouselItems(): List<CarouselItem> {

		// Rows are copied into plain CarouselItem objects while the realm is open.
		val carouselItems = mutableListOf<CarouselItem>()

		newRealm().use { r ->

			val pCarouselItems = r.where(CarouselItem::class.java.simpleName).findAll()

			for (p in pCarouselItems) {
				val link: String? = p.getString("link")
				val actionString: String? = p.getString("marketingAction")
				// filePath and filePathMobile must be non-null in every row, since the non-null
				// assertions throw otherwise; link, action and deep link may be null.
				val filePath: String = p.getString("filePath")!!
				val filePathMobile: String = p.getString("filePathMobile")!!
				val timestamp: Long = p.getLong("timestamp")
				val deepLink: String? = p.getString("adaptDeepLink")

				// we can hard-code the IMAGE setting until more things have been added to the enum :)
				val type = CarouselItem.CarouselType.IMAGE

				carouselItems.add(
					CarouselItem(
						type,
						actionString,
						link,
						filePath,
						filePathMobile,
						timestamp,
						deepLink
					)
				)
			}
		}

		// Returns the built list, or an empty list when the table has no rows.
		if (carouselItems.isNotEmpty()) {
			return carouselItems
		}
		return emptyList()
	}

	/**
	 * id is the primary key, so at most one row matches; the result is null when it is missing or
	 * its enums do not parse.
	 */
	override fun getContentObject(id: String): ContentObject? {

		newRealm().use { r ->
			val coRes = r
				.where(ContentObject::class.java.simpleName)
				.equalTo("id", id)
				.sort("order", Sort.DESCENDING)
				.findFirst() ?: return null

			return buildContentObjectFromRealm(coRes)

		}
	}

	/**
	 * Opens one realm and shares it across the whole recursive walk, starting at level 0.
	 */
	override fun getContentObjects(parentId: String?, nestedObjects: Boolean): List<ContentObject> {
		newRealm().use { r ->
			return getContentObjects(r, parentId, nestedObjects, 0)
		}
	}

	/**
	 * Check for the existence of ContentObjects which match any of the entries within an array of IDs
	 */
	override fun getContentObjects(ids: List<String>): List<ContentObject> {

		// Rows whose id is in the list are returned, highest order first, whatever order the ids
		// were given in; unknown ids and rows whose enums do not parse are left out, and children
		// are not included.
		val objectList = mutableListOf<ContentObject>()

		// open the realm
		newRealm().use { realm ->

			val realmResults =
				realm.where(ContentObject::class.java.simpleName).`in`("id", ids.toTypedArray())
					.sort(
						"order",
						Sort.DESCENDING
					).findAll()

			for (co in realmResults) {

				val id = co.getString("id")
				val parentId = if (co.isNull("parentId")) null else co.getString("parentId")
				val rootId = if (co.isNull("rootId")) null else co.getString("rootId")
				val title = co.getString("title")
				val subtitle = co.getString("subtitle")
				val accessibility = AccessLevel.fromString(co.getString("access")!!)
				val visibilityLevel = VisibilityLevel.fromString(co.getString("visibility")!!)
				val order = co.getInt("order")
				val thumbnail =
					if (co.isNull("thumbnailUrl")) null else co.getString("thumbnailUrl")
				val displayType = ContentObjectType.fromString(co.getString("type")!!)

				if (accessibility !== null && visibilityLevel !== null && displayType !== null) {
					val coObj = ContentObject(
						id,
						parentId,
						rootId,
						title,
						subtitle,
						accessibility,
						visibilityLevel,
						order,
						thumbnail,
						displayType
					)

					objectList.add(coObj)
				}

			}

		}

		return objectList
	}

	/**
	 * An empty filter list returns the downloadIds of all records; otherwise only records whose
	 * lowercased status is in the list are included.
	 */
	override fun getDownloadIds(statusFilterList: List<DownloadRecord.DownloadRecordStatus>): List<Long> {

		val downloadIds = mutableListOf<Long>()
		newRealm().use { r ->

			// retrieve individual download details from local storage based on supplied filters
			val res = if (statusFilterList.isEmpty()) {
				// get everything
				r.where(DownloadRecord::class.java.simpleName)
			} else {
				// get just the downloads matching any of the supplied statuses
				val statusStringList = mutableListOf<String>()
				val locale = Locale.getDefault()
				for (status in statusFilterList) {
					statusStringList.add(status.toString().lowercase(locale))
				}
				r
					.where(DownloadRecord::class.java.simpleName)
					.`in`("downloadStatus", statusStringList.toTypedArray())
			}.findAll()


			// Records without a downloadId are skipped, so the list can be shorter than the number
			// of matching records.
			for (existingDO in res) {
				if (!existingDO.isNull("downloadId")) {
					downloadIds.add(existingDO.getLong("downloadId"))
				}
			}
		}

		return downloadIds

	}

	/**
	 * Returns null when no record has this id.
	 */
	override fun getDownloadRecord(id: String): DownloadRecord? {

		newRealm().use { r ->
			val existingDO = r
				.where(DownloadRecord::class.java.simpleName)
				.equalTo("id", id)
				.findFirst()

			if (existingDO == null) {
				return null
			}

			return buildDownloadRecordFromRealmObject(existingDO)
		}
	}

	/**
	 * Only the newest batch for the content object is looked at: records queued at 100 and 200
	 * give only those at 200. The statuses are compared as given against the stored lowercase
	 * strings, and null means any status.
	 */
	override fun getDownloadRecordsForContentObject(
		id: String,
		statuses: List<String>?
	): List<DownloadRecord> {

		val downloadRecords = mutableListOf<DownloadRecord>()

		newRealm().use { r ->

			// find the most recently queued batch for this content object
			val firstDownloadRecordForCO = r
				.where(DownloadRecord::class.java.simpleName)
				.equalTo("contentId", id)
				.sort("queueTime", Sort.DESCENDING)
				.findFirst() ?: return emptyList()

			// queueTime serves as the batch key, so records queued together share it.
			val queueTime = firstDownloadRecordForCO.getLong("queueTime")

			// gather the downloads matching the original batch time and content object id
			var q = r
				.where(DownloadRecord::class.java.simpleName)
				.equalTo("contentId", id)
				.equalTo("queueTime", queueTime)

			if (statuses != null) {
				q = q.`in`("downloadStatus", statuses.toTypedArray())
			}

			val res: RealmResults<DynamicRealmObject> = q.findAll()

			// Logs the number of records found in that batch after the status filter.
			Log.w(TAG, "Results: ${res.size.toLong()}")
			if (res == null || res.isEmpty()) {
				return downloadRecords
			}

			// build the list from the records retrieved
			for (existingDO in res) {
				val parsedDownload = buildDownloadRecordFromRealmObject(existingDO)
				downloadRecords.add(parsedDownload)
			}

		}

		return downloadRecords
	}

	/**
	 * Matches records by downloadId; a null id matches records whose downloadId is null.
	 */
	override fun getDownloadRecordsForDownloadId(id: Long?): List<DownloadRecord> {

		val downloadRecords = mutableListOf<DownloadRecord>()

		newRealm().use { r ->

			// gather the downloads matching the download ID if it's present
			val res = r
				.where(DownloadRecord::class.java.simpleName)
				.equalTo("downloadId", id)
				.findAll()

			if (res == null || res.size == 0) {
				return emptyList<DownloadRecord>()
			}

			// build the list from the records retrieved
			for (existingDO in res) {
				val parsedDownload = buildDownloadRecordFromRealmObject(existingDO)
				downloadRecords.add(parsedDownload)
			}

		}

		return downloadRecords

	}

	/**
	 * batch is a queueTime value; every record with it is returned whatever its status.
	 */
	override fun getDownloadsForBatch(batch: Long): List<DownloadRecord> {

		val downloadRecords = mutableListOf<DownloadRecord>()

		newRealm().use { r ->

			// gather the downloads matching the batch ID
			val res = r
				.where(DownloadRecord::class.java.simpleName)
				.equalTo("queueTime", batch)
				.findAll()

			// build the list from the records retrieved
			for (existingDO in res) {
				val parsedDownload = buildDownloadRecordFromRealmObject(existingDO)
				downloadRecords.add(parsedDownload)
			}

		}

		return downloadRecords

	}

	/**
	 * Reads only the first row; null when the table is empty or lacks either column.
	 */
	override fun getDsbCredentials(): DSBCredential? {
		newRealm().use { r ->

			val existingDO = r
				.where(DSBCredential::class.java.simpleName)
				.findFirst()
				?: return null

			// hasField checks the table's columns, not the row's values; a null username or token
			// still throws at the non-null assertion.
			if (existingDO.hasField("username") && existingDO.hasField("token")) {
				val username: String = existingDO.getString("username")!!
				val token: String = existingDO.getString("token")!!
				return DSBCredential(username, token)
			} else {
				return null
			}

		}
	}

	/**
	 * Returns the first screen whose menuString equals the title; the stored json is parsed with
	 * JSONObject, which throws on malformed text.
	 */
	override fun getDynamicScreenForMenuTitle(title: String): DynamicScreen? {
		newRealm().use { r ->
			val existingDO = r
				.where(DynamicScreen::class.java.simpleName)
				.equalTo("menuString", title)
				.findFirst() ?: return null

			val id = existingDO.getString("id")!!
			val screenTitle = existingDO.getString("title")
			val menuString = existingDO.getString("menuString")
			val jsonString = existingDO.getString("json")
			val screen = DynamicScreen(id, screenTitle, menuString, JSONObject(jsonString))

			return screen
		}
	}

	/**
	 * Returns every stored screen, parsing each one's json; a malformed json string throws and
	 * ends the whole read.
	 */
	override fun getDynamicScreens(): List<DynamicScreen> {

		val dynamicScreens = mutableListOf<DynamicScreen>()

		newRealm().use { r ->

			val existingDOs =
				r.where(DynamicScreen::class.java.simpleName)
					.findAll()

			for (sObject in existingDOs) {
				val id = sObject.getString("id")!!
				val title = sObject.getString("title")
				val menuString = sObject.getString("menuString")
				val jsonString = sObject.getString("json")
				val screen = DynamicScreen(id, title, menuString, JSONObject(jsonString))

				dynamicScreens.add(screen)
			}
		}

		return dynamicScreens
	}

	/**
	 * Records in this batch whose status is the lowercase FAILED name.
	 */
	override fun getFailedDownloadsForBatch(batch: Long): List<DownloadRecord> {
		val downloadRecords = mutableListOf<DownloadRecord>()

		newRealm().use { r ->
			val results = r
				.where(DownloadRecord::class.java.simpleName)
				.`in`(
					"downloadStatus",
					mutableListOf(
						DownloadRecord.DownloadRecordStatus.FAILED
							.toString()
							.lowercase(Locale.getDefault())
					).toTypedArray()
				)
				.equalTo("queueTime", batch)
				.findAll()

			// build the list from the records retrieved
			for (existingDO in results) {
				val parsedDownload = buildDownloadRecordFromRealmObject(existingDO)
				downloadRecords.add(parsedDownload)
			}
		}

		return downloadRecords
	}

	/**
	 * Same mapping as getCarouselItems without the carousel type; filePath and filePathMobile must
	 * be non-null.
	 */
	override fun getFooterItems(): List<FooterItem> {
		val footerItems = mutableListOf<FooterItem>()

		newRealm().use { r ->

			val pFooterItems = r.where(FooterItem::class.java.simpleName).findAll()

			for (p in pFooterItems) {
				val link: String? = p.getString("link")
				val filePath: String = p.getString("filePath")!!
				val filePathMobile: String = p.getString("filePathMobile")!!
				val actionString: String? = p.getString("marketingAction")
				val timestamp: Long = p.getLong("timestamp")
				val deepLink: String? =
					p.getString("adaptDeepLink")

				footerItems.add(
					FooterItem(
						actionString,
						link,
						filePath,
						filePathMobile,
						timestamp,
						deepLink
					)
				)
			}

		}

		if (footerItems.isNotEmpty()) {
			return footerItems
		}
		return emptyList()
	}

	/**
	 * Reads the first row only; the InterfaceFeed constructor takes lastChecked before checksum.
	 */
	override fun getInterfaceFeedDetails(): InterfaceFeed? {

		// retrieve the stored checksum and last checked value of the interface feed
		newRealm().use { r ->

			val existingDO = r.where(InterfaceFeed::class.java.simpleName).findFirst() ?: return null

			val checksum: String = existingDO.getString("checksum")!!
			val lastChecked: Long = existingDO.getLong("lastChecked")

			return InterfaceFeed(lastChecked, checksum)

		}
	}

	/**
	 * Each non-null argument adds an equality filter and all of them must match; with every
	 * argument null the newest issue of all is returned. Sorting by publishDate descending makes
	 * findFirst return the newest match.
	 */
	override fun getIssue(id: String?, legacyId: String?, sku: String?): Issue? {

		newRealm().use { r ->
			val iRes = r
				.where(Issue::class.java.simpleName)

			// RealmQuery methods change the query they are called on, so the returned query does
			// not need to be kept.
			if (id != null) {
				iRes.equalTo("id", id)
			}

			if (legacyId != null) {
				iRes.equalTo("legacyIssueId", legacyId)
			}

			if (sku != null) {
				iRes.equalTo("productSku", sku)
			}

			iRes.sort("publishDate", Sort.DESCENDING)
			val pIssue = iRes.findFirst() ?: return null

			return buildIssueFromRealmObject(pIssue)
		}
	}

	/**
	 * Retrieves cached details of issues from the device. Can filter the results by a range of own/special/free fields and limit the
	 * number of returned items.
	 * Only issues whose hidden flag matches the hidden parameter are returned.
	 * @return a List of Issues or an empty list if no matches are found
	 */
	override fun getIssues(
		owned: Boolean?,
		special: Boolean?,
		hidden: Boolean,
		isFree: Boolean?,
		publishedAfter: Long?,
		publishedBefore: Long?,
		sortAscending: String?,
		sortDescending: String?,
		limit: Int?,
		downloadStatus: List<Issue.DownloadStatus>?
	): List<Issue> {

		// Filters that are null are not applied; hidden is always applied. publishedAfter and
		// publishedBefore are exclusive bounds on publishDate.
		val issueList = mutableListOf<Issue>()

		newRealm().use { r ->

			var issues: RealmQuery<DynamicRealmObject>

			issues = r.where(Issue::class.java.simpleName)

			if (owned != null) {
				issues.equalTo("owned", owned)
			}

			// set some general conditions for matching issues
			if (special != null) {
				issues.equalTo("special", special)
			}

			if (isFree != null) {
				issues.equalTo("free", isFree)
			}

			// Statuses are matched through toString, the same form addIssue and updateIssue store.
			if (downloadStatus != null) {
				val strList = mutableListOf<String>()
				for (s in downloadStatus) {
					strList.add(s.toString())
				}
				issues.`in`("downloadStatus", strList.toTypedArray())
			}

			issues.equalTo("hidden", hidden)

			// set an optional limit on the results using the publishedAfter/Before fields
			if (publishedAfter != null) {
				issues.greaterThan("publishDate", publishedAfter)
			}

			if (publishedBefore != null) {
				issues.lessThan("publishDate", publishedBefore)
			}

			// optional sort
			if (sortAscending != null) {
				issues = issues.sort(sortAscending, Sort.ASCENDING)
			}

			if (sortDescending != null) {
				issues = issues.sort(sortDescending, Sort.DESCENDING)
			}

			val matchedIssues = issues.findAll()

			// The limit is checked after each add, so limit 3 over ten matches returns the first
			// three in sort order.
			for (iDO in matchedIssues) {
				// create the new issue object and append it to the return list
				issueList.add(buildIssueFromRealmObject(iDO))

				// bail if the limit of results has been reached
				if (limit != null) {
					if (issueList.size == limit) {
						break
					}
				}

			}

		}

		return issueList
	}

	/**
	 * Newest non-special, non-paid issue by publishDate; the hidden filter and every other
	 * argument take the interface's defaults.
	 */
	override fun getLatestIssue(): Issue? {

		// we're just looking for the most recent matching one, return null if it can't be found
		val lastIssues = this.getIssues(
			special = false,
			isFree = false,
			sortDescending = "publishDate",
			limit = 1
		)

		if (lastIssues.isNotEmpty()) {
			return lastIssues[0]
		} else {
			return null
		}

	}

	/**
	 * Returns null when no legacy issue has this id; the manifest and directory columns must be
	 * non-null.
	 */
	override fun getLegacyIssue(id: String): LegacyPdfIssue? {

		newRealm().use { r ->

			val existingDO = r
				.where(LegacyPdfIssue::class.java.simpleName)
				.equalTo("id", id)
				.findFirst() ?: return null

			val issueId: Int = existingDO.getInt("issueId")
			val manifest: String = existingDO.getString("manifestJsonString")!!
			val dir: String = existingDO.getString("directory")!!

			return LegacyPdfIssue(id, issueId, manifest, dir)

		}
	}

	/**
	 * Returns null when the key is unset; the schema version row under DB_SCHEMA_FIELD can also be
	 * read through this method.
	 */
	override fun getLongPreference(key: String): Long? {
		newRealm().use { r ->
			val existingDO = r
				.where(LongAppPreference::class.java.simpleName)
				.equalTo("key", key)
				.findFirst()
				?: return null

			return existingDO.getLong("value")
		}

	}

	/**
	 * Retrieve the batch of the first download found marked as QUEUED
	 * @return a list of DownloadRecords, empty if none are queued
	 */
	override fun getNextBatchOfQueuedDownloads(): List<DownloadRecord> {
		// Takes the first QUEUED record in the order Realm returns it, with no sort, and then
		// returns every QUEUED record sharing its queueTime.
		val queuedDownloads: MutableList<DownloadRecord> = ArrayList()

		newRealm().use { r ->
			val queuedStatus = DownloadRecord.DownloadRecordStatus.QUEUED.toString().lowercase(
				Locale.getDefault()
			)

			// locate the first item queued, bail if there isn't one
			val queuedDownload = r
				.where(DownloadRecord::class.java.simpleName)
				.equalTo("downloadStatus", queuedStatus)
				.findFirst() ?: return queuedDownloads

			// seek out and gather the downloads matching the original batch time
			val downloadTime = queuedDownload.getLong("queueTime")

			// Only records still QUEUED in that batch are included, so records in the same batch
			// that have started or failed are left out.
			val res = r
				.where(DownloadRecord::class.java.simpleName)
				.equalTo("downloadStatus", queuedStatus)
				.equalTo("queueTime", downloadTime)
				.findAll()

			for (existingDO in res) {
				val parsedDownload = buildDownloadRecordFromRealmObject(existingDO)
				queuedDownloads.add(parsedDownload)
			}

		}

		return queuedDownloads
	}

	/**
	 * Counts the number of download records in any DOWNLOADING state and returns the result
	 */
	override fun getNumberOfActiveDownloads(): Int {
		// Counts DOWNLOADING records that have a downloadId, since getDownloadIds skips records
		// without one.
		val activeDownloads = this
			.getDownloadIds(listOf(DownloadRecord.DownloadRecordStatus.DOWNLOADING))

		return activeDownloads.size
	}

	/**
	 * With both sku and alias given, both must match; with only one, that field alone is used;
	 * with neither, null is returned without a query.
	 */
	override fun getProduct(sku: String?, alias: String?): PurchasableProduct? {

		newRealm().use { r ->

			// requires at least one search param
			val rObj: DynamicRealmObject?

			if (sku != null && alias != null) {
				rObj = r
					.where(PurchasableProduct::class.java.simpleName)
					.equalTo("sku", sku)
					.equalTo("alias", alias)
					.findFirst()

			} else if (sku != null) {
				rObj = r
					.where(PurchasableProduct::class.java.simpleName)
					.equalTo("sku", sku)
					.findFirst()

			} else if (alias != null) {
				rObj = r
					.where(PurchasableProduct::class.java.simpleName)
					.equalTo("alias", alias)
					.findFirst()

			} else {
				return null

			}

			if (rObj == null) {
				return null
			}

			// May still return null if the stored type string does not parse.
			return buildProductFromRealm(rObj)

		}
	}

	/**
	 * Rows whose type does not parse are skipped, so the list can be shorter than the table.
	 */
	override fun getProducts(): List<PurchasableProduct> {

		val products = mutableListOf<PurchasableProduct>()
		newRealm().use { r ->

			val pProducts = r
				.where(PurchasableProduct::class.java.simpleName)
				.findAll()

			for (p in pProducts) {
				val product = buildProductFromRealm(p) ?: continue

				products.add(product)
			}

		}

		return products
	}

	/**
	 * The product is looked up first in its own realm; a purchase whose sku has no known product
	 * returns null.
	 */
	override fun getPurchase(sku: String, timestamp: Long): PurchasedProduct? {

		val product = getProduct(sku = sku) ?: return null

		// get the purchase object if it exists
		newRealm().use { r ->

			val rObj = r
				.where(PurchasedProduct::class.java.simpleName)
				.equalTo("purchaseTimestamp", timestamp)
				.equalTo("sku", sku)
				.findFirst()
				?: return null

			// Returns null if the stored seller string does not parse.
			return buildPurchaseFromRealm(product, rObj)

		}
	}


	/**
	 * Products are loaded once up front and each purchase is matched to them by sku; purchases
	 * with a null sku, no matching product or an unparsable seller are left out.
	 */
	override fun getPurchases(): List<PurchasedProduct> {

		val knownProducts = getProducts()
		val purchases = mutableListOf<PurchasedProduct>()

		newRealm().use { r ->

			val pPurchases = r
				.where(PurchasedProduct::class.java.simpleName)
				.findAll()

			for (pPurchase in pPurchases) {

				val purchaseSku = pPurchase.getString("sku") ?: continue
				val matchingProducts = knownProducts.filter { p -> p.productSku == purchaseSku }
				if (matchingProducts.isEmpty()) {
					continue
				}
				val product = matchingProducts[0]

				// create the new purchase object
				val newPurchase = buildPurchaseFromRealm(product, pPurchase) ?: continue

				// append the new purchase to the return list
				purchases.add(newPurchase)
			}

		}

		return purchases
	}

	/**
	 * Records in this batch that are still queued, downloading or unzipping, compared as lowercase
	 * strings.
	 */
	override fun getRemainingDownloadsForBatch(batch: Long): List<DownloadRecord> {

		val downloadRecords = mutableListOf<DownloadRecord>()

		newRealm().use { r ->

			// gather the downloads matching the batch ID
			val res = r
				.where(DownloadRecord::class.java.simpleName)
				.`in`(
					"downloadStatus", mutableListOf(
						DownloadRecord.DownloadRecordStatus.QUEUED.toString().lowercase(
							Locale.getDefault()
						),
						DownloadRecord.DownloadRecordStatus.DOWNLOADING.toString().lowercase(
							Locale.getDefault()
						),
						DownloadRecord.DownloadRecordStatus.UNZIPPING.toString().lowercase(
							Locale.getDefault()
						)
					).toTypedArray()
				)
				.equalTo("queueTime", batch)
				.findAll()

			// build the list from the records retrieved
			for (existingDO in res) {
				val parsedDownload = buildDownloadRecordFromRealmObject(existingDO)
				downloadRecords.add(parsedDownload)
			}

		}

		return downloadRecords

	}

	/**
	 * Only checks that a row exists; the Section is rebuilt from the id argument alone.
	 */
	override fun getSection(id: String): Section? {

		newRealm().use { r ->

			r
				.where(Section::class.java.simpleName)
				.equalTo("id", id)
				.findFirst() ?: return null

			val section = Section(id)
			r.close()
			return section

		}
	}

	/**
	 * Tabs whose display type does not parse or whose url is null are skipped; title is the
	 * primary key and is expected to be non-null.
	 */
	override fun getStorefrontTabs(): List<StorefrontTab> {
		val tabs = mutableListOf<StorefrontTab>()

		newRealm().use { r ->

			val pTabs = r
				.where(StorefrontTab::class.java.simpleName)
				.findAll()

			for (p in pTabs) {
				// validate the fields
				val displayType = StorefrontTabDisplayType.fromString(p.getString("displayType")!!) ?: continue
				val url: String = p.getString("url") ?: continue
				val title: String = p.getString("title")!!

				// create the new tab object and append it
				val t = StorefrontTab(title, displayType, url)
				tabs.add(t)
			}

		}

		return tabs
	}

	/**
	 * Returns null both when the key is unset and when the stored value is null.
	 */
	override fun getStringPreference(key: String): String? {

		newRealm().use { r ->

			val existingDO = r
				.where(StringAppPreference::class.java.simpleName)
				.equalTo("key", key)
				.findFirst()
				?: return null

			return existingDO.getString("value")

		}

	}

	/**
	 * Reads the first row only; promoText and product must be non-null, and url may be null.
	 */
	override fun getSubscriptionPage(): SubscriptionPage? {

		newRealm().use { r ->

			val existingDO = r
				.where(SubscriptionPage::class.java.simpleName)
				.findFirst()
				?: return null

			// build this subscription page object based on the existing database data
			val url: String? = existingDO.getString("url")
			val issuesPerYear: Int = existingDO.getInt("issuesPerYear")
			val promoText: String = existingDO.getString("promoText")!!
			val product: String = existingDO.getString("product")!!
			// The product column holds skus joined with commas by setSubscriptionPage: "a,b" gives
			// ["a", "b"], and an empty string gives [""].
			val products = product.split(",")

			return SubscriptionPage(url, issuesPerYear, promoText, products)

		}
	}

	/**
	 * Must be called before any other method, since Realm.init has to run before newRealm opens an
	 * instance; returns true when setupSchemas changed the version.
	 */
	override fun initialise(c: Context): Boolean {
		Log.i(TAG, "Initialising Realm Database...")
		Realm.init(c)

		val r = newRealm()

		// retrieve the current schema version, 0 if none has been recorded
		var data = 0L
		// On a fresh database there is no LongAppPreference table, so the version stays 0 and
		// setupSchemas creates every table.
		if (r.schema.contains(LongAppPreference::class.java.simpleName)) {
			val res = r
				.where(LongAppPreference::class.java.simpleName)
				.equalTo("key", DB_SCHEMA_FIELD)
				.findFirst()
			if (res != null) {
				data = res.getLong("value")
			}
		}

		// ensure schemas are up to date, returns true if schema changes were performed
		val ret = setupSchemas(r, data)

		Log.v(TAG, "Finished Realm setup")
		// Closed by hand because this instance is not opened with use.
		r.close()

		return ret

	}

	/**
	 * Upsert by key inside one transaction.
	 */
	override fun setBooleanPreference(key: String, value: Boolean) {

		newRealm().use { r ->

			r.beginTransaction()

			val existingDO = r
				.where(BooleanAppPreference::class.java.simpleName)
				.equalTo("key", key)
				.findFirst()
				?: r.createObject(BooleanAppPreference::class.java.simpleName, key)

			existingDO["value"] = value

			r.commitTransaction()

		}

	}

	/**
	 * Removes and rebuilds the carousel items using the supplied list
	 */
	override fun setCarouselItems(c: List<CarouselItem>) {

		// Replaces every carousel row with the supplied list in one transaction; an empty list
		// leaves the table empty.
		newRealm().use { r ->

			// we're just rebuilding the content entirely here for now rather than building an upsert function
			r.beginTransaction()
			r.delete(CarouselItem::class.java.simpleName)

			// now write all of the carousel items back in
			for (i in c) {

				val rItem = r.createObject(CarouselItem::class.java.simpleName)
				rItem["carouselType"] = i.carouselType.toString()

				// The action is stored through toString and read back as a string in
				// getCarouselItems.
				rItem["marketingAction"] = i.action.toString()
				rItem.setString("link", i.link)
				rItem["filePath"] = i.filePath
				rItem["filePathMobile"] = i.filePathMobile
				rItem["timestamp"] = i.timestamp
				rItem.setString("adaptDeepLink", i.adaptDeepLink)

			}

			r.commitTransaction()

		}

	}

	/**
	 * Updates the first credential row or creates one, so a single credential is kept.
	 */
	override fun setDsbCredentials(credential: DSBCredential) {

		newRealm().use { r ->

			// upsert the current item into the database
			r.beginTransaction()
			val existingDSB = r
				.where(DSBCredential::class.java.simpleName)
				.findFirst()
				?: r.createObject(DSBCredential::class.java.simpleName)

			existingDSB["token"] = credential.token
			existingDSB["username"] = credential.username
			r.commitTransaction()

		}

	}

	/**
	 * Clear and rebuild the list of dynamic screen records
	 */
	override fun setDynamicScreens(screens: List<DynamicScreen>) {

		// Delete and rewrite in one transaction; ids must be unique within the list because id is
		// the primary key.
		newRealm().use { r ->

			// drop everything
			r.beginTransaction()
			val existingRecords = r
				.where(DynamicScreen::class.java.simpleName)
				.findAll()

			for (rsObj in existingRecords) {
				rsObj.deleteFromRealm()
			}

			// now write all of the screenitems back in
			for (s in screens) {

				val sObj = r.createObject(DynamicScreen::class.java.simpleName, s.id)
				sObj.setString("title", s.title)
				sObj.setString("menuString", s.menuString)
				// The JSONObject is stored as text and parsed again by getDynamicScreens and
				// getDynamicScreenForMenuTitle.
				sObj.setString("json", s.screenJson.toString())

			}
			r.commitTransaction()

		}

	}

	/**
	 * Same replace-all pattern as setCarouselItems, without the carousel type column.
	 */
	override fun setFooterItems(f: List<FooterItem>) {

		newRealm().use { r ->

			// we're just rebuilding the content entirely here for now rather than building an upsert function
			r.beginTransaction()
			r.delete(FooterItem::class.java.simpleName)

			// now write all of the footer items back in
			for (i in f) {

				val rItem = r.createObject(FooterItem::class.java.simpleName)
				rItem["marketingAction"] = i.action.toString()

				rItem.setString("link", i.link)
				rItem["filePath"] = i.filePath
				rItem["filePathMobile"] = i.filePathMobile
				rItem["timestamp"] = i.timestamp
				rItem.setString("adaptDeepLink", i.adaptDeepLink)

			}

			r.commitTransaction()

		}

	}

	/**
	 * Keeps exactly one row: all existing rows are deleted before the new one is created.
	 */
	override fun setInterfaceFeedDetails(i: InterfaceFeed) {

		newRealm().use { r ->
			// we'll replace any existing items with the one they're moving to, if there's somehow more than one of them
			r.beginTransaction()
			r.delete(InterfaceFeed::class.java.simpleName)

			// now write the new feed details
			val iItem = r.createObject(InterfaceFeed::class.java.simpleName)
			iItem["checksum"] = i.checksum
			iItem["lastChecked"] = i.lastChecked
			r.commitTransaction()

		}

	}

	/**
	 * Upsert by key; writing DB_SCHEMA_FIELD through this method would change the schema version
	 * that initialise reads.
	 */
	override fun setLongPreference(key: String, value: Long) {

		newRealm().use { r ->

			r.beginTransaction()

			val existingIssue = r
				.where(LongAppPreference::class.java.simpleName)
				.equalTo("key", key)
				.findFirst()
				?: r.createObject(LongAppPreference::class.java.simpleName, key)

			existingIssue["value"] = value

			r.commitTransaction()

		}

	}

	/**
	 * Upserts every product by sku in one transaction, using writeProduct for the field rules.
	 */
	override fun setProducts(p: List<PurchasableProduct>) {

		// these are actually upserts but since functionality is per-store specific, it makes a good deal more
		// sense to define them as adds in the context of PurchaseService listeners

		newRealm().use { r ->
			r.beginTransaction()
			for (product in p) {

				val pProduct = r
					.where(PurchasableProduct::class.java.simpleName)
					.equalTo("sku", product.productSku)
					.findAll()
					.firstOrNull()
					?: r.createObject(PurchasableProduct::class.java.simpleName, product.productSku)

				// update the product object fields
				writeProduct(product, pProduct)
			}

			r.commitTransaction()
		}

	}

	/**
	 * Delete and rewrite in one transaction; title is the primary key, so titles must be unique
	 * within the list.
	 */
	override fun setStorefrontTabs(t: List<StorefrontTab>) {

		newRealm().use { r ->
			// we'll replace any existing items with the one they're moving to, if there's somehow more than one of them
			r.beginTransaction()

			// drop everything
			val existingRecords = r
				.where(StorefrontTab::class.java.simpleName)
				.findAll()

			for (rObj in existingRecords) {
				rObj.deleteFromRealm()
			}

			// now write all of the new items back in
			for (tab in t) {

				val pTab = r.createObject(StorefrontTab::class.java.simpleName, tab.title)
				pTab["displayType"] = tab.displayType.toString()
				pTab["url"] = tab.url

			}
			r.commitTransaction()

		}

	}

	/**
	 * Upsert by key inside one transaction.
	 */
	override fun setStringPreference(key: String, value: String) {
		newRealm().use { r ->
			r.beginTransaction()

			val existingDO = r
				.where(StringAppPreference::class.java.simpleName)
				.equalTo("key", key)
				.findFirst()
				?: r.createObject(StringAppPreference::class.java.simpleName, key)

			existingDO["value"] = value
			r.commitTransaction()

		}
	}

	/**
	 * Keeps a single subscription page row; the skus are joined with commas and split again by
	 * getSubscriptionPage.
	 */
	override fun setSubscriptionPage(s: SubscriptionPage) {

		newRealm().use { r ->

			r.beginTransaction()
			r.delete(SubscriptionPage::class.java.simpleName)

			// write the details of this single subscription product in to the database
			val sp = r.createObject(SubscriptionPage::class.java.simpleName)
			sp["url"] = s.bannerUrl
			sp["issuesPerYear"] = s.issuesPublishedPerYear
			sp["promoText"] = s.promotionalText
			sp["product"] = s.purchasableProducts.joinToString(",")

			r.commitTransaction()

		}

	}

	/**
	 * Changes only the status and downloadId of an existing record and leaves every other column
	 * alone; returns false when no record has the id.
	 */
	override fun updateDownloadRecord(i: DownloadRecord): Boolean {

		newRealm().use { r ->
			r.beginTransaction()
			val res = r
				.where(DownloadRecord::class.java.simpleName)
				.equalTo("id", i.id)
				.findFirst()

			if (res == null) {
				return false
			}

			val locale = Locale.getDefault()
			val status = i.downloadStatus.toString().lowercase(locale)

			res["downloadStatus"] = status

			val downloadId = i.downloadId
			if (downloadId != null) {
				res.setLong("downloadId", downloadId)
			} else {
				res.setNull("downloadId")
			}

			r.commitTransaction()
		}

		return true
	}

	/**
	 * Overwrites every column of an existing issue, including owned, which addIssue keeps; returns
	 * false when the id is unknown.
	 */
	override fun updateIssue(i: Issue): Boolean {
		newRealm().use { r ->
			r.beginTransaction()

			val pObj = r
				.where(Issue::class.java.simpleName)
				.equalTo("id", i.id)
				.findFirst()

			if (pObj == null) {
				return false
			}

			pObj["publishDate"] = i.publishDate
			pObj["owned"] = i.owned
			pObj.setString("downloadStatus", i.downloadStatus?.toString())
			pObj["special"] = i.special
			pObj.setString("legacyIssueId", i.legacyIssueId)
			pObj["hidden"] = i.hidden
			pObj["free"] = i.free
			pObj.setString("description", i.issueDescription)
			pObj["legacyType"] = i.legacyType.toString()
			pObj.setString("productSku", i.productSku)
			pObj.setString("legacyUrl", i.legacyUrl)
			pObj.setString("legacyRoot", i.legacyRootDirectory?.path)
			pObj.setString("legacyManifest", i.legacyManifestFile?.path)
			pObj.setString("screenshotUrls", i.screenshotUrls?.joinToString(","))
			pObj.setInt("lastOpenedPage", i.lastOpenedPage ?: 0)

			r.commitTransaction()
		}

		return true
	}

	/**
	 * Returns false when the id is unknown; an empty manifest string keeps the stored manifest,
	 * while issueId and directory are always overwritten.
	 */
	override fun updateLegacyIssue(i: LegacyPdfIssue): Boolean {

		newRealm().use { r ->

			r.beginTransaction()
			val rLegacyIssue = r
				.where(LegacyPdfIssue::class.java.simpleName)
				.equalTo("id", i.id)
				.findFirst()
				?: return false

			rLegacyIssue["issueId"] = i.issueId
			if (i.manifestJsonString.isNotEmpty()) {
				rLegacyIssue["manifestJsonString"] = i.manifestJsonString
			}
			rLegacyIssue["directory"] = i.issueFolderLocation
			r.commitTransaction()
		}

		return true

	}

	/**
	 * Unlike addProduct, this never creates a row: an unknown sku returns false.
	 */
	override fun updateProduct(p: PurchasableProduct): Boolean {

		newRealm().use { r ->
			r.beginTransaction()
			val pProduct = r
				.where(PurchasableProduct::class.java.simpleName)
				.equalTo("sku", p.productSku)
				.findAll()
				.firstOrNull()
				?: return false

			// found it, now just update the fields
			writeProduct(p, pProduct)
			r.commitTransaction()
		}

		return true
	}

	/**
	 * Updates the first row matching sku and purchaseTimestamp; returns false when none matches.
	 */
	override fun updatePurchase(p: PurchasedProduct): Boolean {

		newRealm().use { r ->

			r.beginTransaction()
			val pPurchase = r
				.where(PurchasedProduct::class.java.simpleName)
				.equalTo("sku", p.purchasableProduct.productSku)
				.equalTo("purchaseTimestamp", p.purchaseTimestamp)
				.findAll()
				?: return false

			// we found the purchase that needs updating, write changes
			writePurchase(p, pPurchase.firstOrNull() ?: return false)
			r.commitTransaction()
		}

		return true

	}

}
