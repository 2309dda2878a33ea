/*
 * Shows a third-party subscription offer screen. It picks the stored product whose SKU contains
 * the code passed in the launching intent, builds the title, subtitle, button and terms text from
 * that product's trial or subscription period, and shows up to three recent issue covers. onCreate
 * loads the covers, then calls setupOfferText, then registers a local receiver for
 * onPurchaseFlowEvent, which onDestroy unregisters. Tapping the start button sends a local
 * purchasePromo broadcast with the SKU. A later onPurchaseFlowEvent whose response is anything
 * other than 1 closes the activity. All text and covers are read once at creation and are not
 * refreshed.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.SubscriptionTerm
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

class ThirdPartyOfferActivity : AppCompatActivity() {

    companion object {
        val TAG = "Fabric." + DataCaptureActivity::class.java.simpleName
    }
    /**
     * One database controller per activity, shared by onCreate and setupOfferText.
     */
    private val databaseService = DatabaseController(RealmDatabaseService())

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                Log.e(TAG, "No intent given to onReceive")
            }

            if (context == null) {
                Log.e(TAG, "No context..")
            }

            // Each missing argument is logged separately above, so both are reported before the
            // handler gives up.
            if (intent == null || context == null) {
                return
            }

            handleBroadcast(intent)
        }
    }

    private fun handleBroadcast(intent: Intent) {
        Log.v(TAG, "Handling intent: ${intent.action} extras:${intent.extras?.keySet()?.joinToString(",")}")
        when (intent.action) {
            "onPurchaseFlowEvent" -> {
                // A missing extra defaults to 1, the same as an explicit 1, so nothing happens and
                // the offer stays open; any other value, such as 0 or 7, finishes the activity.
                when (intent.getIntExtra("billingFlowResponseInt", 1)) {
                    1 -> {
                    }
                    else -> {
                        finish()
                    }
                }

            }
        }
    }

    private fun setupOfferText() {
        // The code is wrapped in dots, so code "abc" matches the SKU "x.abc.y" but not "xabcd.y".
        // first throws NoSuchElementException when no SKU matches.
        val product = databaseService.getProducts().first { it.productSku.contains(".${intent?.getStringExtra("thirdPartyCode")}.") }

        // Falls back to 1 issue per year when there is no subscription page or it has no value.
        val subPageFreq: Int = DatabaseController(databaseService).getSubscriptionPage()?.issuesPublishedPerYear ?: 1

        val freeTrialTime = product.freeTrialPeriod
        val introPricePeriod = product.introductoryPricePeriod
        val subsPeriod = product.subsPeriodString

        val title : String
        val subtitle : String
        var buttonText = ""
        val postButtonText : String
        val termsText : String
        // Branch order sets the priority: a free trial wins over an introductory price, which wins
        // over a plain subscription period, and blank strings count as absent. Each branch casts
        // to String because the negated check gives no smart cast.
        when {
            freeTrialTime.isNullOrBlank().not() -> {
                freeTrialTime as String
                val numMagsIncluded = "plus the next ${SubscriptionTerm.issuesPerSubscriptionPeriod(freeTrialTime, subPageFreq)} issues "
                title = "Exclusive ${SubscriptionTerm.fromString(freeTrialTime)?.toHumanReadableTerm()?.replaceFirstChar { it.uppercase() }} FREE trial"
                subtitle = "Enjoy the latest issue $numMagsIncluded" +
                        "FREE for the next ${SubscriptionTerm.fromString(freeTrialTime)?.toHumanReadableTerm(true)}"
                buttonText = "Start Free Trial"
                // The after-trial price always uses subsPeriodString, so it is shown per regular
                // billing term even in the trial branches.
                postButtonText = "${product.priceTag}/${SubscriptionTerm.fromString(product.subsPeriodString)?.toHumanReadableTerm(true)} after the trial period"
                termsText = getString(R.string.third_party_offer_free_trial_terms)
            }
            introPricePeriod.isNullOrBlank().not() -> {
                introPricePeriod as String
                val numMagsIncluded = "plus the next ${SubscriptionTerm.issuesPerSubscriptionPeriod(introPricePeriod, subPageFreq)} issues "
                title = "Exclusive ${SubscriptionTerm.fromString(introPricePeriod)?.toHumanReadableTerm()?.replaceFirstChar { it.uppercase() }} trial"
                subtitle = "Enjoy the latest issue $numMagsIncluded" +
                        "for ${product.introductoryPriceTag} per ${SubscriptionTerm.fromString(introPricePeriod)?.toHumanReadableTerm(true)}"
                buttonText = "Start Trial"
                postButtonText = "${product.priceTag}/${SubscriptionTerm.fromString(product.subsPeriodString)?.toHumanReadableTerm(true)} after the trial period"
                termsText = getString(R.string.third_party_offer_paid_trial_terms)
            }
            subsPeriod.isNullOrBlank().not() -> {
                subsPeriod as String
                val numMagsIncluded = "plus the next ${SubscriptionTerm.issuesPerSubscriptionPeriod(subsPeriod, subPageFreq)} issues "
                title = "Exclusive ${SubscriptionTerm.fromString(subsPeriod)?.toHumanReadableTerm()?.replaceFirstChar { it.uppercase() }} subscription"
                subtitle = "Enjoy the latest issue $numMagsIncluded" +
                        "for the next ${SubscriptionTerm.fromString(subsPeriod)?.toHumanReadableTerm()}"
                buttonText = "Start Subscription"
                postButtonText = "${product.priceTag}/${SubscriptionTerm.fromString(product.subsPeriodString)?.toHumanReadableTerm(true)}"
                termsText = getString(R.string.third_party_offer_exclusive_sub_terms)
            }
            else -> {
                title = "Not available"
                subtitle = "Sorry, this product is not available"
                postButtonText = ""
                termsText = getString(R.string.third_party_offer_exclusive_sub_terms)
                findViewById<Button>(R.id.btn_third_party_start)?.isEnabled = false
            }
        }

        findViewById<TextView>(R.id.tv_third_party_title)?.text = title
        findViewById<TextView>(R.id.tv_third_party_subtitle)?.text = subtitle
        findViewById<Button>(R.id.btn_third_party_start)?.text = buttonText
        findViewById<TextView>(R.id.tv_third_party_after_button)?.text = postButtonText
        findViewById<TextView>(R.id.tv_third_party_terms)?.text = termsText
        findViewById<Button>(R.id.btn_third_party_start)?.setOnClickListener {
            // The purchase is requested by a local broadcast carrying the SKU rather than started
            // here; the outcome comes back as the onPurchaseFlowEvent handled by the receiver.
            val promoIntent = Intent("purchasePromo")
            promoIntent.putExtra("sku", product.productSku)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(promoIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_third_party_offer)
        // Up to three non-hidden issues, ordered by publishDate, supply the ids used to fetch
        // content objects for their covers.
        val issues = databaseService.getIssues(hidden = false, sortDescending = "publishDate", limit = 3)
        val magIds = issues.map { it.id }
        val mags = databaseService.getContentObjects(magIds)

        val thumbnails = mags.map { it.thumbnail }
        val thumbnailIds = listOf(R.id.iv_buy_bundle_center, R.id.iv_buy_bundle_left, R.id.iv_buy_bundle_right)
        // Covers fill the center, left and right views in that order. With fewer than three
        // thumbnails, the remaining views keep their layout default.
        thumbnailIds.forEachIndexed {index, id ->
            if (index < thumbnails.size) {
                // The image views are looked up inside cl_third_party_bundle, and Glide is tied to
                // the application context rather than to this activity.
                Glide.with(applicationContext).load(thumbnails[index]).into(findViewById<View>(R.id.cl_third_party_bundle).findViewById<ImageView>(id))
            }
        }

        // Must run after setContentView because it looks up and fills the layout's views.
        setupOfferText()

        // Registered on the local manager only, and paired with the unregister in onDestroy so the
        // receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter("onPurchaseFlowEvent"))
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Error unregistering receiver...")
        }
    }
}
