/*
 * Sends the app's analytics events to several SDKs: the Google Analytics tracker, Facebook
 * AppEventsLogger, AppsFlyer, Firebase, Welredor, and Urban Airship push tags. initialise must run
 * first: until then the tracker, Facebook, Firebase and Welredor references are null and the `?.`
 * calls skip them, while AppsFlyerLib calls still go to the library's shared instance. initialise
 * also installs an AppsFlyer conversion listener that writes first-launch and deep-link data into
 * two public fields that other code can read. The remaining methods each build SDK-specific
 * parameters from the app's own models and send them to the SDKs that apply.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.firebase.analytics.FirebaseAnalytics
import com.welredor.android.EventProperties
import com.welredor.android.Welredor
import com.urbanairship.UAirship
import java.math.BigDecimal
import java.util.Currency
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SingletonHolder
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.services.web.FabricMobileBackend

/**
 * The constructor is private; instances come from the companion, which passes this constructor to
 * SingletonHolder with a Context argument.
 */
class FabricEventLogger private constructor(val context: Context) {
    companion object : SingletonHolder<FabricEventLogger, Context>(::FabricEventLogger) {
        val TAG = "Fabric.${FabricEventLogger::class.java.simpleName}"
        val TAG_F = "${TAG}.Facebook"
        val TAG_AF = "${TAG}.AppsFlyer"

        /**
         * Conversion-data keys read in onConversionDataSuccess.
         */
        const val APPSFLYER_ATTRIBUTE_DEEP_LINK = "af_dp"
        const val APPSFLYER_ATTRIBUTE_IS_FIRST_LAUNCH = "is_first_launch"

        const val KEY_ISSUE_TITLE = "issueName"
        const val KEY_ISSUE_STATUS = "issueStatus"
        const val KEY_ISSUE_ID = "issueId"
    }
    
    // Deep link taken from AppsFlyer conversion data
    var appsFlyerAttributionDeepLink: String? = null
    /**
     * Set by the listener from is_first_launch: a first launch sets it to false, so the deep link
     * still counts as unhandled; any other launch sets it to true.
     */
    var appsFlyerDeepLinkHandled: Boolean = false

    /**
     * All four SDK references stay null until initialise runs.
     */
    private var tracker: Tracker? = null
    private var facebookLogger: AppEventsLogger? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var welredor: Welredor? = null

    /**
     * Creates the Facebook logger, registers the AppsFlyer conversion listener and starts
     * tracking, then takes the analytics tracker, Firebase and Welredor from the backend.
     */
    fun initialise(app: FabricMobileBackend) {
        Log.i(TAG, "!! Initialising new loggers !!")

        Log.v(TAG_F, "Initialising Facebook analytics...")
        facebookLogger = AppEventsLogger.newLogger(context)

        Log.v(TAG_AF, "Initialising AppsFlyer analytics...")
        val conversionDataListener = object: AppsFlyerConversionListener {
            // Only logs the attribution data; it changes no state.
            override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                Log.i(TAG_AF, "AppsFlyer onAppOpenAttribution attributes:")
                attributionData?.let {
                    it.keys.forEach { key ->
                        val value = attributionData[key]
                        Log.d(TAG_AF, "- $key = $value")
                    }
                }
            }

            override fun onAttributionFailure(errorMessage: String?) {
                Log.d(TAG_AF, "Error attributing: $errorMessage")
            }

            override fun onConversionDataFail(errorMessage: String?) {
                Log.e(TAG_AF, "Error getting conversion data: $errorMessage")
            }

            // Every key is logged, but only the first-launch and deep-link keys change fields; all
            // other keys are ignored.
            override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                Log.d(TAG_AF, "AppsFlyer onInstallConversionDataLoaded attributes:")
                if (conversionData == null) {
                    Log.e(TAG, "- onInstallConversionDataLoaded map was null")
                } else {
                    conversionData.keys.forEach { key ->
                        Log.d(TAG_AF, "- $key = ${conversionData[key]}")
                        val value = conversionData[key]

                        when (key) {
                            APPSFLYER_ATTRIBUTE_IS_FIRST_LAUNCH -> {
                                // The flag may arrive as a Boolean or a String; for a String only
                                // exactly "true" means first launch, so "TRUE" or "1" sets handled
                                // to true, and a value of any other type leaves the field
                                // unchanged.
                                if (value is Boolean) {
                                    appsFlyerDeepLinkHandled = !(value as Boolean)
                                } else if (value is String) {
                                    appsFlyerDeepLinkHandled = !(value == "true")
                                }
                            }
                            APPSFLYER_ATTRIBUTE_DEEP_LINK -> {
                                // Attribute contains the deep link if there is one
                                if (value is String && appsFlyerAttributionDeepLink != value) {
                                    appsFlyerAttributionDeepLink = value as String
                                }
                            }
                        }
                    }
                }
            }
        }

        // The SDK key comes from a string resource; init registers the listener before
        // startTracking begins sending data.
        AppsFlyerLib.getInstance().init(context.getString(R.string.appsflyer_sdk), conversionDataListener, context)
        AppsFlyerLib.getInstance().startTracking(app)

        // Both of these are taken from the backend object rather than created here.
        tracker = app.defaultTracker
        firebaseAnalytics = FirebaseAnalytics.getInstance(app)
        welredor = app.welredor
    }

    /**
     * Builds one Google Analytics event; each data key is a custom dimension index, so mapOf(1 to
     * "free") sets dimension 1 to "free", and value is the event's numeric value.
     */
    fun logAction(category: String, action: String, label: String? = null, data: Map<Int, String>? = null, value: Long? = null) {
        var message = "Logging category: '$category' action: '$action'"
        if (label != null) {
            message += " (label: '$label')"
        }
        if (data != null) {
            message += " [data: $data]"
        }
        if (value != null) {
            message += " {value: $value}"
        }
        Log.v(TAG, message)

        val eventBuilder = HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)

        if (label != null) {
            eventBuilder.setLabel(label)
        }
        if (data != null) {
            data.entries.forEach {
                eventBuilder.setCustomDimension(it.key, it.value)
            }
        }
        if (value != null) {
            eventBuilder.setValue(value)
        }

        // Before initialise the event is built but not sent.
        tracker?.send(eventBuilder.build())
    }

    fun logEvent(event: String, data: Bundle? = null) {

        // Copies the Bundle into a map for AppsFlyer and drops keys whose value is null, so {a=1,
        // b=null} becomes {a=1}.
        var appsFlyerData: MutableMap<String, Any>? = null
        data?.run {
            appsFlyerData = keySet().filter { key -> get(key) != null }
                    .map { key -> Pair(key, get(key)!!) }
                    .toMap().toMutableMap()
        }

        Log.i(TAG, "Logging event: $event")

        if (data != null) {
            // Facebook gets the original Bundle, including any null-valued keys.
            facebookLogger?.logEvent(event, data)
            AppsFlyerLib.getInstance().trackEvent(context, event, appsFlyerData)
        } else {
            facebookLogger?.logEvent(event)
            AppsFlyerLib.getInstance().trackEvent(context, event, null)
        }
    }
    
    /**
     * Logs a Welredor pageview with article details and a Firebase VIEW_ITEM event of type
     * "issue"; each SDK is skipped if initialise has not set it.
     */
    fun logIssueView(contentObject: ContentObject, issue: Issue) {
        Log.i(TAG, "Logging issue view")

        welredor?.let {
            it.setTitle(contentObject.title)
            it.eventTracker().track(
                    "Pageview", EventProperties.from(
                    "article" to EventProperties.from(
                            "id" to contentObject.id,
                            "description" to "issue_${issue.legacyIssueId}",
                            "type" to "pdf"
                    )
            ))
        }

        firebaseAnalytics?.run {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, contentObject.id)
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "issue")
            logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
        }
    }
    
    fun logScreenView(screenName: String) {
        val message = "Logging screen view: '$screenName'"
        Log.i(TAG, message)

        tracker?.run {
            // The screen name stays set on the tracker, so it applies to this screen-view hit and
            // to later hits.
            setScreenName(screenName)
            val eventBuilder = HitBuilders.ScreenViewBuilder().build()
            send(eventBuilder)
        }

        welredor?.run {
            setTitle(screenName)
        }

        firebaseAnalytics?.run {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName)
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen")
            logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
        }
    }

    /**
     * Reports a purchase to AppsFlyer and Facebook; price micros are divided by 1,000,000, so
     * 2990000 becomes 2.99 and a null price becomes 0.0.
     */
    fun trackPurchase(purchase: PurchasableProduct) {
        Log.d(TAG_AF, "Tracking purchase: ${purchase.productSku}")

        val eventValues = mutableMapOf<String, Any?>()
        eventValues[AFInAppEventParameterName.REVENUE] = (purchase.priceMicros ?: 0L) / 1000000.0
        // Only these two product types set a content type; any other type leaves it out.
        when (purchase.productType) {
            PurchasableProductType.INAPPPURCHASE -> eventValues[AFInAppEventParameterName.CONTENT_TYPE] = "Single Issue"
            PurchasableProductType.SUBSCRIPTION -> eventValues[AFInAppEventParameterName.CONTENT_TYPE] = "Subscription"
        }
        eventValues[AFInAppEventParameterName.CONTENT_ID] = purchase.productSku
        eventValues[AFInAppEventParameterName.CURRENCY] = purchase.currencyCode
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValues)

        val purchaseValue = BigDecimal.valueOf((purchase.priceMicros ?: 0L) / 1000000.0)
        val params = Bundle()
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, purchase.productSku)
        when (purchase.productType) {
            PurchasableProductType.INAPPPURCHASE -> params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Single Issue")
            PurchasableProductType.SUBSCRIPTION -> params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Subscription")
        }
        // currencyCode must be an ISO 4217 code that Currency.getInstance accepts.
        facebookLogger?.logPurchase(purchaseValue, Currency.getInstance(purchase.currencyCode), params)
    }

    /**
     * Tag scheme: subscriptions add "4_Subscription" and "4_1_<sku>", back-issue packs add only
     * "4_1_<sku>", and single issues add "2_Purchase_single_issue" and "2_1_Single_<sku>";
     * single-issue tags are never removed here.
     */
    fun updateUrbanAirshipTags(purchases: List<PurchasedProduct>, currentlySubscribed: Boolean, allSubscriptionSkus: List<String>) {
        // Updating UA user profile with user purchases
        Log.i(TAG, "Updating user profile with ${purchases.size} and subscription status of $currentlySubscribed")

        val airship = UAirship.shared()
        val pushManager = airship.pushManager
        val currentTags = pushManager.tags

        // Removal runs before the purchase loop, so a subscription still listed in purchases adds
        // its tags back even when currentlySubscribed is false.
        if (!currentlySubscribed) {
            // Removing '4_Subscription' tag from current tags
            if (currentTags.contains("4_Subscription")) {
                currentTags.remove("4_Subscription")
            }
            for (subscription in allSubscriptionSkus) {
                val subscriptionTag = "4_1_$subscription"
                // Removing 'subscription' tagS from current tags
                if (currentTags.contains(subscriptionTag)) {
                    currentTags.remove(subscriptionTag)
                }
            }
        }

        for (purchase in purchases) {
            when (purchase.purchasableProduct.productType) {
                PurchasableProductType.SUBSCRIPTION -> {
                    currentTags.add("4_Subscription")
                    currentTags.add("4_1_${purchase.purchasableProduct.productSku}")
                }
                PurchasableProductType.INAPPPURCHASE -> {
                    // Back issue packs are tagged like subscriptions
                    if (purchase.purchasableProduct.productSku.substringAfterLast(".") in listOf("allbackissues", "allbackissues2", "allspecials", "allspecials2", "prev12months")) {
                        currentTags.add("4_1_${purchase.purchasableProduct.productSku}")
                    } else {
                        currentTags.add("2_Purchase_single_issue")
                        currentTags.add("2_1_Single_${purchase.purchasableProduct.productSku}")
                    }
                }
            }
        }

        Log.d(TAG, "UA Tags for this user are:")
        currentTags.forEach { Log.d(TAG, "- $it") }

        val updatedAirship = UAirship.shared()
        val updatedPushManager = updatedAirship.pushManager
        // The whole edited set is written back as the device's tags, replacing the earlier set.
        updatedPushManager.tags = currentTags
    }
}
