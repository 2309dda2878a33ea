/*
 * Shows a native subscription offer page inside a storefront tab, filled from the subscription
 * page and products held in the local database. Each refresh reads the page, resolves its product
 * ids and picks one offer kind for the first product. It then hands off to a per-kind method that
 * sets the text and visibility of two buttons and several labels through setup. When a second
 * product is present it gets its own button, and the first offer's label and the offer-ends line
 * then carry a matching asterisk. Local broadcasts about feeds and prices trigger a delayed
 * refresh, which runs only while the fragment's view exists.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.SubscriptionTerm
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/**
 * Fragment for one storefront tab, created through newInstance, which stores the tab's title, type
 * and url as arguments.
 */
class StorefrontNativeSubscribeFragment : StorefrontFragment() {
    /**
     * Matched against the lowercased start of the page's promotional text. Its ten characters also
     * mark where the date text begins in parseOfferText.
     */
    private val promotionalTextSearchString = "offer ends"

    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * When false, parseOfferText returns matching promotional text unchanged instead of
     * reformatting its date.
     */
    private var useOrdinal: Boolean = false
    /**
     * Offer kind chosen by the latest showOffer pass. It starts null and is kept between
     * refreshes, so a refresh that finds no first product leaves the previous kind in place.
     */
    private var subsOffer: SubscriptionOffer? = null
    /**
     * showOffer builds a new DatabaseController around this service for each query.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    /**
     * Offer kinds, each handled by its own show*Strings method. showOffer picks BUNDLE from the
     * first product's SKU and the others from its free trial and introductory price fields.
     */
    enum class SubscriptionOffer {
        NORMAL,
        PAID_TRIAL,
        FREE_TRIAL,
        BUNDLE
    }

    /**
     * Builds the offer-ends line shown under the offers. Only text longer than 19 characters whose
     * first ten characters, lowercased, equal the search string counts as an offer. Anything else,
     * including null, yields the asterisk plus defaultString. Callers pass includeAsterisk as true
     * when a second product is shown, so the line pairs with the asterisk added to the first
     * offer.
     */
    private fun parseOfferText(includeAsterisk: Boolean, offerString: String?, defaultString: String?): CharSequence {
        val asterisk = if (includeAsterisk) "*" else ""
        if ((offerString?.length ?: 0) > 19) {
            // Cutting ten characters is within bounds because the length is above 19 here.
            // Lowercasing lets text such as "Offer Ends" match as well.
            val trimmedText = offerString!!.toLowerCase(Locale.getDefault()).substring(0, this.promotionalTextSearchString.length)

            if (trimmedText.startsWith(this.promotionalTextSearchString)) {
                if (this.useOrdinal) {
                    // Parses the text after the prefix with pattern d MMMM yyyy in the default
                    // locale. If that text can't be parsed from its start, parse throws
                    // ParseException, which isn't caught here.
                    val date = SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).parse(offerString.substring(this.promotionalTextSearchString.length))
                    val calendar = Calendar.getInstance()
                    calendar.time = date!!
                    // year holds Calendar.DAY_OF_MONTH, which selects the suffix. For example, day
                    // 22 gives "22nd" followed by the month and year formatted as MMMM yyyy.
                    val year = calendar.get(Calendar.DAY_OF_MONTH)
                    val ordinal = getOrdinalOfCalendarDay(year)
                    val dateString = year.toString() + ordinal + " " + SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(calendar.time)

                    val fullText = "${asterisk}Offer ends $dateString"

                    val spannable = SpannableStringBuilder(fullText as CharSequence)
                    // Finds where the day-plus-suffix text starts and skips the digits, so start
                    // lands on the suffix. With an asterisk and day 22, "*Offer ends 22nd" finds
                    // "22nd" at index 12, so start is 14 and end is 16.
                    val start = (fullText.indexOf(year.toString() + ordinal, 0, false)) + year.toString().length
                    val end = start + ordinal.length
                    // Raise the ordinal suffix of the day, e.g. the "st" in "1st"
                    if (start > 1 && end > 1) {
                        spannable.setSpan(SuperscriptSpan(), start, end, 33)
                        spannable.setSpan(RelativeSizeSpan(0.6f), start, end, 33)
                        return spannable
                    }
                }
                else {
                    // Without ordinals the page's own text is shown as is, prefixed by the
                    // asterisk if requested.
                    return asterisk + offerString
                }
            }
        }

        // Reached for short, non-matching or null text, and also when the span bounds check above
        // fails.
        return asterisk + defaultString
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // One receiver handles all four actions and reloads the offer through refreshContent,
        // which defers the work by 200 ms.
        this.broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && context != null) {
                    when (intent.action) {
                        "onFeedRefresh", "refreshWebViews", "pricesModified", "onPrices" -> refreshContent()
                    }
                }
            }
        }
        val localBroadcastFilters = listOf("onFeedRefresh", "refreshWebViews", "pricesModified", "onPrices")
        for (filter in localBroadcastFilters) {
            // The receiver is registered once per action with a separate filter. activity!!
            // requires the fragment to be attached when onCreate runs.
            LocalBroadcastManager.getInstance(activity!!.applicationContext).registerReceiver(this.broadcastReceiver, IntentFilter(filter))
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        context?.let {
            // One unregister call removes the receiver from all four filters registered in
            // onCreate. It is skipped when the fragment no longer has a context.
            LocalBroadcastManager.getInstance(it.applicationContext).unregisterReceiver(this.broadcastReceiver)
        }
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_storefront_native_subs_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // First fill of the page once the views exist; later fills come from the broadcasts.
        refreshContent()
    }

    /**
     * Fills the page for a plain subscription, and also serves as the fallback for a paid trial
     * whose periods can't be used. The first button shows either "price / term" or the product's
     * promotional text, and in the latter case the price line moves to tv_first. tv_extra_1 is
     * always hidden because this kind has no offer-ends line.
     */
    private fun showNormalOfferStrings(primaryProduct: PurchasableProduct, secondaryProduct: PurchasableProduct?) {
        val promotionalText = primaryProduct.promotionalText

        if (promotionalText == null || promotionalText.isBlank()) {
            val subsButtonPriceString = primaryProduct.priceTag + " / " + SubscriptionTerm.fromString(primaryProduct.subsPeriodString)?.toHumanReadableTerm(true)
            setup(requireView().findViewById<MaterialButton>(R.id.bt_first), subsButtonPriceString, View.VISIBLE)
            requireView().findViewById<TextView>(R.id.tv_first)?.let { setup(it, "", View.GONE) }
        }
        else {
            val label = if (Build.VERSION.SDK_INT >= 24) {
                // Promotional text may hold HTML. It is rendered, then flattened with toString, so
                // only its plain characters reach the button and any styling is dropped.
                Html.fromHtml(primaryProduct.promotionalText, Html.FROM_HTML_MODE_LEGACY)
            }
            else {
                @Suppress("DEPRECATION")
                Html.fromHtml(promotionalText)
            }
            val ssb = SpannableStringBuilder(label.toString())
            requireView().findViewById<MaterialButton>(R.id.bt_first)?.text = ssb
            requireView().findViewById<MaterialButton>(R.id.bt_first)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_first)?.let { setup(it, primaryProduct.priceTag + " / " + SubscriptionTerm.fromString(primaryProduct.subsPeriodString)?.toHumanReadableTerm(true), View.VISIBLE) }
        }

        // A second product adds its price on the second button and an access caption, and switches
        // the title to the default offers title. Without one, the second row is hidden and the
        // single-offer title is used.
        if (secondaryProduct != null) {
            requireView().findViewById<MaterialButton>(R.id.bt_second)?.let { setup(it, secondaryProduct.priceTag + " / " + SubscriptionTerm.fromString(secondaryProduct.subsPeriodString)?.toHumanReadableTerm(true), View.VISIBLE) }
            requireView().findViewById<TextView>(R.id.tv_second)?.let { setup(it, "Get instant access to the latest issue", View.VISIBLE) }
            // The literal "Offers" is used only when the fragment has no context.
            requireView().findViewById<TextView>(R.id.tv_title)?.let { setup(it, this.context?.getString(R.string.subs_page_offers_default_title) ?: "Offers", View.VISIBLE) }
        }
        else {
            requireView().findViewById<MaterialButton>(R.id.bt_second)?.let { setup(it, "", View.GONE) }
            requireView().findViewById<TextView>(R.id.tv_second)?.let { setup(it, "", View.GONE) }
            requireView().findViewById<TextView>(R.id.tv_title)?.let { setup(it, this.context?.getString(R.string.subs_page_offers_single_sub_offer_title) ?: "Offers", View.VISIBLE) }

        }

        requireView().findViewById<TextView>(R.id.tv_extra_1)?.let { setup(it, "", View.GONE) }
    }

    /**
     * Fills the page for a free trial. Without promotional text, the first button names the trial
     * length and tv_first gives the price after it; with promotional text, the button shows that
     * text instead.
     */
    private fun showFreeTrialStrings(subsPagePromoText: String?, primaryProduct: PurchasableProduct, secondaryProduct: PurchasableProduct?) {
        /* If the product has promotional text use that instead. */
        if (primaryProduct.promotionalText.isNullOrBlank()) {
            val parsedTerm = SubscriptionTerm.fromString(primaryProduct.freeTrialPeriod)
            if (parsedTerm != null) {
                // A two-week trial is spelled in days via SubsTermTimeUnit.DAYS rather than in
                // weeks, while other lengths use the default unit. If the trial period doesn't
                // parse, the first button keeps whatever text it had before.
                if (parsedTerm.termInWeeks() == 2) {
                    val subsValidString = SubscriptionTerm.fromString(primaryProduct.freeTrialPeriod)?.toHumanReadableTerm(forceUnit = SubscriptionTerm.SubsTermTimeUnit.DAYS)
                    val label = "$subsValidString free trial"
                    requireView().findViewById<MaterialButton>(R.id.bt_first)?.let { setup(it, label, View.VISIBLE) }
                }
                else {
                    val label = SubscriptionTerm.fromString(primaryProduct.freeTrialPeriod)?.toHumanReadableTerm() + " free trial"
                    requireView().findViewById<MaterialButton>(R.id.bt_first)?.let { setup(it, label, View.VISIBLE) }
                }
            }
            requireView().findViewById<TextView>(R.id.tv_first)?.let { setup(it, primaryProduct.priceTag + "/" + SubscriptionTerm.fromString(primaryProduct.subsPeriodString)?.toHumanReadableTerm(true) + " after trial ends", View.VISIBLE) }
        }
        else {
            val label = if (Build.VERSION.SDK_INT >= 24) {
                Html.fromHtml(primaryProduct.promotionalText, Html.FROM_HTML_MODE_LEGACY)
            }
            else {
                @Suppress("DEPRECATION")
                Html.fromHtml(primaryProduct.promotionalText)
            }
            val ssb = SpannableStringBuilder(label.toString())
            requireView().findViewById<MaterialButton>(R.id.bt_first)?.text = ssb
            requireView().findViewById<MaterialButton>(R.id.bt_first)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_first)?.let { setup(it, primaryProduct.priceTag + " / " + SubscriptionTerm.fromString(primaryProduct.subsPeriodString)?.toHumanReadableTerm(true) + " after trial ends", View.VISIBLE) }
        }

        if (secondaryProduct != null) {
            // Reads back whichever text the branch above put on the first button and appends an
            // asterisk. This ties it to the asterisk-prefixed offer-ends line that parseOfferText
            // builds when a second product exists.
            val subsButtonSubsSource = requireView().findViewById<MaterialButton>(R.id.bt_first)?.text.toString()
            requireView().findViewById<MaterialButton>(R.id.bt_first)?.text = "$subsButtonSubsSource*"
            requireView().findViewById<MaterialButton>(R.id.bt_second)?.let { setup(it, secondaryProduct.priceTag + " / " + SubscriptionTerm.fromString(secondaryProduct.subsPeriodString)?.toHumanReadableTerm(true), View.VISIBLE) }
            requireView().findViewById<TextView>(R.id.tv_second)?.let { setup(it, "Get instant access to the latest issue", View.VISIBLE) }
            requireView().findViewById<TextView>(R.id.tv_title)?.let { setup(it, this.context?.getString(R.string.subs_page_offers_default_title) ?: "Offers", View.VISIBLE) }

        }
        else {
            requireView().findViewById<MaterialButton>(R.id.bt_second)?.let { setup(it, "", View.GONE) }
            requireView().findViewById<TextView>(R.id.tv_second)?.let { setup(it, "", View.GONE) }
            requireView().findViewById<TextView>(R.id.tv_title)?.let { setup(it, this.context?.getString(R.string.subs_page_offers_single_free_trail_offer_title) ?: "Offers", View.VISIBLE) }
        }

        // The fallback "Limited time offer" shows whenever the page's promotional text isn't an
        // offer-ends line.
        val offerText = parseOfferText(secondaryProduct != null, subsPagePromoText, "Limited time offer")
        requireView().findViewById<TextView>(R.id.tv_extra_1)?.let { setup(it, offerText, View.VISIBLE) }
    }

    /**
     * Fills the page for an introductory-price offer: the first button gives the intro price and
     * its duration, and tv_first gives the regular price after the offer.
     */
    private fun showPaidTrialStrings(subsPagePromoText: String?, primaryProduct: PurchasableProduct, secondaryProduct: PurchasableProduct?) {
        val introDuration = primaryProduct.introductoryPricePeriod
        val normalDuration = primaryProduct.subsPeriodString

        Log.v(TAG, "Showing paid trial strings. Intro: $introDuration, Normal: $normalDuration")

        val parsedIntroDuration = SubscriptionTerm.fromString(introDuration)?.toHumanReadableTerm()
        val parsedNormalDuration = SubscriptionTerm.fromString(normalDuration)?.toHumanReadableTerm(true)

        // Falls back to the normal layout when either period is missing or blank, or when the
        // intro period renders as "0 year". In that case showNormalOfferStrings hides tv_extra_1.
        if ((introDuration == null || introDuration.isBlank()) || (normalDuration == null || normalDuration.isBlank() || parsedIntroDuration == "0 year")) {
            Log.e(TAG, "0 year bug")
            showNormalOfferStrings(primaryProduct, secondaryProduct)
        }
        else {
            // With intro price tag P and parsed intro duration D, the button reads "P for D", with
            // an asterisk added further down when a second product exists.
            val subsButtonSubsSource = primaryProduct.introductoryPriceTag + " for " + parsedIntroDuration

            requireView().findViewById<TextView>(R.id.tv_first)?.let { setup(it, " " + primaryProduct.priceTag + "/" + parsedNormalDuration + " after offer ends", View.VISIBLE) }

            if (secondaryProduct == null) {
                requireView().findViewById<MaterialButton>(R.id.bt_first)?.let { setup(it, subsButtonSubsSource, View.VISIBLE) }
                requireView().findViewById<MaterialButton>(R.id.bt_second)?.let { setup(it, "", View.GONE) }
                requireView().findViewById<TextView>(R.id.tv_second)?.let { setup(it, "", View.GONE) }
                requireView().findViewById<TextView>(R.id.tv_title)?.let { setup(it, this.context?.getString(R.string.subs_page_offers_single_paid_trail_offer_title) ?: "Offers", View.VISIBLE) }

            }
            else {
                requireView().findViewById<MaterialButton>(R.id.bt_first)?.let { setup(it, "$subsButtonSubsSource*", View.VISIBLE) }
                requireView().findViewById<MaterialButton>(R.id.bt_second)?.let { setup(it, secondaryProduct.priceTag + " / " + SubscriptionTerm.fromString(secondaryProduct.subsPeriodString)?.toHumanReadableTerm(true), View.VISIBLE) }
                requireView().findViewById<TextView>(R.id.tv_second)?.let { setup(it, "Get instant access to the latest issue", View.VISIBLE) }
                requireView().findViewById<TextView>(R.id.tv_title)?.let { setup(it, this.context?.getString(R.string.subs_page_offers_default_title) ?: "Offers", View.VISIBLE) }
            }

            val offerText = parseOfferText(secondaryProduct != null, subsPagePromoText, "Limited time offer")
            requireView().findViewById<TextView>(R.id.tv_extra_1)?.let { setup(it, offerText, View.VISIBLE) }
        }
    }

    /**
     * Fills the page for the back-issue bundle. Only the first button's text is set here, not its
     * visibility, so the button keeps whatever visibility an earlier call left. The back-issues
     * line carries an asterisk only when a second product exists.
     */
    private fun showBundleOfferStrings(subsPagePromoText: String?, primaryProduct: PurchasableProduct, secondaryProduct: PurchasableProduct?) {
        requireView().findViewById<MaterialButton>(R.id.bt_first)?.text = primaryProduct.priceTag + " / " +
                SubscriptionTerm.fromString(primaryProduct.subsPeriodString)?.toHumanReadableTerm(true)

        if (secondaryProduct == null) {
            requireView().findViewById<TextView>(R.id.tv_first)?.let { setup(it, "Includes a year's worth of back issues", View.VISIBLE) }
            requireView().findViewById<MaterialButton>(R.id.bt_second)?.let { setup(it, "", View.GONE) }
            requireView().findViewById<TextView>(R.id.tv_second)?.let { setup(it, "", View.GONE) }
            requireView().findViewById<TextView>(R.id.tv_title)?.let { setup(it, this.context?.getString(R.string.subs_page_offers_single_bundle_offer_title) ?: "Offers", View.VISIBLE) }

        }
        else {
            requireView().findViewById<TextView>(R.id.tv_first)?.let { setup(it, "Includes a year's worth of back issues*", View.VISIBLE) }
            requireView().findViewById<MaterialButton>(R.id.bt_second)?.let { setup(it, secondaryProduct.priceTag + " / " + SubscriptionTerm.fromString(secondaryProduct.subsPeriodString)?.toHumanReadableTerm(true), View.VISIBLE) }
            requireView().findViewById<TextView>(R.id.tv_second)?.let { setup(it, "Get instant access to the latest issue", View.VISIBLE) }
            requireView().findViewById<TextView>(R.id.tv_title)?.let { setup(it, this.context?.getString(R.string.subs_page_offers_default_title) ?: "Offers", View.VISIBLE) }

        }

        val offerText = parseOfferText(secondaryProduct != null, subsPagePromoText, "Limited time offer")
        requireView().findViewById<TextView>(R.id.tv_extra_1)?.let { setup(it, offerText, View.VISIBLE) }
    }

    /**
     * Sets text and visibility together. MaterialButton extends TextView, so the buttons go
     * through this too.
     */
    private fun setup(v: TextView, s: CharSequence, visibility: Int) {
        v.text = s

        v.visibility = visibility
    }

    /**
     * Hides both offer buttons and shows the loading layout; showOffer calls it when no first
     * product exists. The loading layout lookup isn't null-checked, so it needs that view in the
     * inflated layout.
     */
    private fun showNullOffer() {
        requireView().findViewById<MaterialButton>(R.id.bt_first)?.let { setup(it, "", View.GONE) }
        requireView().findViewById<MaterialButton>(R.id.bt_second)?.let { setup(it, "", View.GONE) }

        requireView().findViewById<ConstraintLayout>(R.id.cl_native_subs_page_loading_layout).visibility = View.VISIBLE
    }

    /**
     * Reads the subscription page and redraws the whole page from it. The steps run in order:
     * resolve products, show or hide the banner, classify the offer, fill the per-kind labels, set
     * extras, terms and click listeners, then hide the loading layout. A missing page does
     * nothing. An unclassifiable offer returns early with the loading layout visible, so no
     * listeners or extras are set on that pass.
     */
    private fun showOffer() {
        val subsPagePromoText: String?
        val primaryProduct: PurchasableProduct?
        val secondaryProduct: PurchasableProduct?
        val subsPage: SubscriptionPage? = DatabaseController(this.databaseService).getSubscriptionPage()

        if (subsPage != null) {
            subsPagePromoText = subsPage.promotionalText

            val purchasableProducts = ArrayList<PurchasableProduct>()

            // Product ids that don't resolve are skipped, so primary and secondary are the first
            // two products found, not necessarily the first two ids.
            for (subscription in subsPage.purchasableProducts) {
                val product = DatabaseController(this.databaseService).getProduct(subscription)

                if (product != null) {
                    purchasableProducts.add(product)
                }
            }

            val context = this.context

            if (context != null) {
                val bannerUrl = subsPage.bannerUrl

                // The header image is shown only with a non-empty banner URL and a display
                // narrower than it is tall; for example, 1080 wide by 2340 tall gives true. On API
                // 24 and above, multi-window mode hides it. Short-circuit evaluation means the
                // Activity cast happens only on that API branch.
                val isLandscape = (
                    if (bannerUrl != null && bannerUrl.isNotEmpty()) {
                        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        val displayMetrics = DisplayMetrics()
                        windowManager.defaultDisplay.getMetrics(displayMetrics)

                        val height = displayMetrics.heightPixels
                        val width = displayMetrics.widthPixels

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !(context as Activity).isInMultiWindowMode) {
                            width < height
                        }
                        else {
                            false
                        }
                    }
                    else {
                        false
                    }
                    )

                if (isLandscape) {
                    Glide.with(context).load(bannerUrl).into(requireView().findViewById<ImageView>(R.id.iv_header))
                    requireView().findViewById<ImageView>(R.id.iv_header).visibility = View.VISIBLE
                }
                else {
                    requireView().findViewById<ImageView>(R.id.iv_header).visibility = View.GONE
                }
            }

            primaryProduct = purchasableProducts.firstOrNull()
            secondaryProduct = purchasableProducts.getOrNull(1)

            // Classification for a priced first product: a SKU ending in prev12months gives
            // BUNDLE, subject to the alias checks. Otherwise, no free trial and no intro period
            // gives NORMAL, intro period only gives PAID_TRIAL, free trial only gives FREE_TRIAL,
            // and both give NORMAL. A first product without a price tag clears the offer.
            if (primaryProduct != null && primaryProduct.priceTag != null) {
                // Takes the text after the last dot; a SKU with no dot is compared whole.
                val sku = primaryProduct.productSku.substringAfterLast(".")

                if (sku == "prev12months") {
                    if (primaryProduct.marketingAlias == null) {
                        Log.w(TAG, "Cannot show BIB, marketing alias was null")
                        this.subsOffer = null
                    }
                    else {
                        val bibProducts = ArrayList<PurchasableProduct>()

                        // Counts every stored product whose SKU ends in prev12months and that has
                        // a marketing alias. BUNDLE needs exactly one such product, so zero or
                        // several give no offer.
                        for (product in DatabaseController(this.databaseService).getProducts()) {
                            val productSku = product.productSku.substringAfterLast(".")

                            if (productSku == "prev12months" && product.marketingAlias != null) {
                                bibProducts.add(product)
                            }
                        }

                        if (bibProducts.size == 1) {
                            this.subsOffer = SubscriptionOffer.BUNDLE
                        }
                        else {
                            Log.w(TAG, "Cannot show BIB, more than 2 BIB products have marketing aliases")
                            this.subsOffer = null
                        }
                    }
                }
                else if (primaryProduct.freeTrialPeriod == null) {
                    this.subsOffer = when {
                        primaryProduct.introductoryPricePeriod == null -> SubscriptionOffer.NORMAL
                        else -> SubscriptionOffer.PAID_TRIAL
                    }
                }
                else {
                    this.subsOffer =  when {
                        primaryProduct.introductoryPricePeriod == null -> SubscriptionOffer.FREE_TRIAL
                        else -> SubscriptionOffer.NORMAL
                    }
                }
            }
            else if (primaryProduct != null) {
                this.subsOffer = null
            }

            // This also fires when a null offer was kept from an earlier pass. The early return
            // leaves buttons, extras and listeners from any previous pass untouched.
            if (this.subsOffer == null) {
                Log.w(TAG, "Subs offer was null, cannot show subs page.")
                requireView().findViewById<ConstraintLayout>(R.id.cl_native_subs_page_loading_layout)?.visibility = View.VISIBLE
                return
            }

            Log.v(TAG, "Showing subscription offer " + this.subsOffer)

            // With no first product but an offer kind kept from an earlier pass, this falls
            // through to showNullOffer.
            if (primaryProduct != null) {
                when (this.subsOffer) {
                    SubscriptionOffer.BUNDLE -> {
                        showBundleOfferStrings(subsPagePromoText, primaryProduct, secondaryProduct)
                    }
                    SubscriptionOffer.PAID_TRIAL -> {
                        showPaidTrialStrings(subsPagePromoText, primaryProduct, secondaryProduct)
                    }
                    SubscriptionOffer.FREE_TRIAL -> {
                        showFreeTrialStrings(subsPagePromoText, primaryProduct, secondaryProduct)
                    }
                    SubscriptionOffer.NORMAL -> {
                        showNormalOfferStrings(primaryProduct, secondaryProduct)
                    }
                    null -> {
                        showNullOffer()
                    }
                }
            }
            else {
                showNullOffer()
            }

            // Re-reads the page from the database rather than reusing subsPage. The line shows
            // only for counts of one or more.
            val issuesPerYear = DatabaseController(this.databaseService).getSubscriptionPage()?.issuesPublishedPerYear

            if (issuesPerYear != null && issuesPerYear >= 1) {
                requireView().findViewById<TextView>(R.id.tv_extra_2)?.let { setup(it, "$issuesPerYear issues published per year", View.VISIBLE) }
            }
            else {
                requireView().findViewById<TextView>(R.id.tv_extra_2)?.let { setup(it, "", View.GONE) }
            }

            val subsPageTitle = this.context?.getString(R.string.subs_page_subs_terms_heading)
            val subsPageTerms = this.context?.getString(R.string.subs_page_subs_terms_terms)
            requireView().findViewById<TextView>(R.id.tv_terms_1)?.let { setup(it, subsPageTitle ?: "", View.VISIBLE) }
            requireView().findViewById<TextView>(R.id.tv_terms_2)?.let { setup(it, subsPageTerms ?: "", View.VISIBLE) }

            if (primaryProduct != null) {
                val firstButton = view?.findViewById<Button>(com.dorvifen.bbchistorymag.R.id.bt_first)
                if (firstButton != null) {
                    // Listeners are set on each pass with the current product, replacing any set
                    // by an earlier pass.
                    firstButton.setOnClickListener(StorefrontNativeSubscribeFragmentShowOfferInlinedWithLambda1(firstButton, primaryProduct))
                }
            }

            if (secondaryProduct != null) {
                val secondButton = view?.findViewById<Button>(com.dorvifen.bbchistorymag.R.id.bt_second)
                if (secondButton != null) {
                    secondButton.setOnClickListener(StorefrontNativeSubscribeFragmentShowOfferInlinedWithLambda2(secondButton, secondaryProduct))
                }
            }

            // INVISIBLE rather than GONE hides the loading layout while keeping its space in the
            // layout.
            requireView().findViewById<ConstraintLayout>(R.id.cl_native_subs_page_loading_layout).visibility = View.INVISIBLE
        }
    }

    override fun refreshContent() {
        // Delays by 200 ms by posting on the loading layout, and rechecks view when the post runs
        // because the view may be gone by then. With no view or no loading layout, nothing is
        // scheduled.
        view?.findViewById<ConstraintLayout>(com.dorvifen.bbchistorymag.R.id.cl_native_subs_page_loading_layout)?.postDelayed({ if (view != null) showOffer() }, 200L)
    }

    companion object {
        val TAG = "Fabric." + StorefrontNativeSubscribeFragment::class.java.simpleName

        /**
         * Suffix for a day of the month: 1, 21 and 31 give st; 2 and 22 give nd; 3 and 23 give rd.
         * Every other day, including 11, 12 and 13, gives th.
         */
        private fun getOrdinalOfCalendarDay(x: Int): String {
            return when {
                (x == 1) -> "st"
                (x == 2) -> "nd"
                (x == 3) -> "rd"
                (x == 31) -> "st"
                (x == 21) -> "st"
                (x == 22) -> "nd"
                (x == 23) -> "rd"
                else -> "th"
            }
        }

        /**
         * Packs the tab's title, display type and url into the fragment's arguments under fixed
         * keys. The type is lowercased with the default locale.
         */
        fun newInstance(tab: StorefrontTab): StorefrontNativeSubscribeFragment {
            val fragment = StorefrontNativeSubscribeFragment()
            val arguments = Bundle()
            arguments.putString("storefrontTabTitle", tab.title)
            arguments.putString("storefrontTabType", tab.displayType.toString().lowercase(Locale.getDefault()))
            arguments.putString("storefrontTabUrl", tab.url)
            fragment.arguments = arguments
            return fragment
        }
    }
}
