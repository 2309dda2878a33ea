/*
 * Shows a subscriber-only screen whose texts come from the "screen" object of a JSON string passed
 * in the "dynamicJson" intent extra. The main button logs an analytics action and then opens the
 * configured website URL in a browser. If that URL ends with '=', the subscriber number currently
 * shown in a text view is appended to it. That number starts as a placeholder and is filled by a
 * background FlexHelper lookup whose result is posted back to the view. A long press on the number
 * copies it to the clipboard.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar

import kotlin.concurrent.thread

import org.json.JSONObject

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.managers.getStringOrNull
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.FlexHelper

class SubscriberOnlyContentActivity : AppCompatActivity() {

    private lateinit var dynamicScreenJson: JSONObject
    /**
     * Set in onCreate from screen.websiteUrl, or the fixed fallback host, before the button
     * listener that reads it through generateSubscriberUrl is attached.
     */
    private var subsUrl: String = ""

    /**
     * Builds the browser target at tap time, so it uses whatever text the number view holds at
     * that moment: the placeholder, the looked-up id or "Error".
     */
    private fun generateSubscriberUrl(): String {
        var result = subsUrl
        val subscriberNumber =
            findViewById<TextView>(R.id.tv_subscriber_only_subscriber_number).text.toString()
        // Only a URL ending in '=' gets the number; for example "...?id=" with the view showing
        // 12345 gives "...?id=12345", and any other URL is returned unchanged.
        if (result.last() == '=') {
            result += subscriberNumber
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscriber_only_content)

        // A missing extra parses as an empty object, on which the getJSONObject("screen") calls
        // below throw JSONException.
        dynamicScreenJson =
            JSONObject(intent.getStringExtra("dynamicJson") ?: "{}")

        //tv_subscriber_only_title
        findViewById<TextView>(R.id.tv_subscriber_only_title).apply {
            // Each label reads one key of the screen object, and a null result shows as an empty
            // string.
            text =
                getStringOrNull(dynamicScreenJson.getJSONObject("screen"), "title") ?: ""
        }

        //tv_subscriber_only_subtitle
        findViewById<TextView>(R.id.tv_subscriber_only_subtitle).apply {
            text =
                getStringOrNull(dynamicScreenJson.getJSONObject("screen"), "textBelowTitle") ?: ""
        }

        //tv_subscriber_only_description
        findViewById<TextView>(R.id.tv_subscriber_only_description).apply {
            text =
                getStringOrNull(dynamicScreenJson.getJSONObject("screen"), "websiteDescription")
                    ?: ""
        }

        //tv_subscriber_only_above_button
        findViewById<TextView>(R.id.tv_subscriber_only_above_button).apply {
            text =
                getStringOrNull(dynamicScreenJson.getJSONObject("screen"), "textAboveButtonText")
                    ?: ""
        }

        //btn_subs_only_login
        findViewById<Button>(R.id.btn_subs_only_login).apply {
            text =
                getStringOrNull(dynamicScreenJson.getJSONObject("screen"), "buttonText") ?: ""
        }

        // Read once here so every tap builds its URL from the same base value.
        subsUrl = getStringOrNull(dynamicScreenJson.getJSONObject("screen"), "websiteUrl")
            ?: "publisher.example"

        //Dev longClick listener to copy Flex ID
        findViewById<TextView>(R.id.tv_subscriber_only_subscriber_number).setOnLongClickListener {
            // Copies the view's current text, so a long press before the lookup finishes copies
            // the placeholder.
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(
                getString(R.string.subscriber_only_content_clipboard_developer_label),
                findViewById<TextView>(R.id.tv_subscriber_only_subscriber_number).text
            )
            clipboard.setPrimaryClip(clip)
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.subscriber_only_content_clipboard_copied_message),
                Snackbar.LENGTH_SHORT
            ).show()
            // Returning true marks the long press as handled.
            return@setOnLongClickListener true
        }

        //btn_subs_only_login click listener
        findViewById<Button>(R.id.btn_subs_only_login).setOnClickListener {
            // Logs the button's label, which is the JSON buttonText, as the action detail.
            FabricEventLogger.getInstance(applicationContext).logAction(
                "Component - Membership area",
                "Button tapped",
                findViewById<Button>(R.id.btn_subs_only_login).text.toString()
            )
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(generateSubscriberUrl()))
            startActivity(browserIntent)
        }

        //tv_subscriber_only_subscriber_number
        findViewById<TextView>(R.id.tv_subscriber_only_subscriber_number).apply {
            // The placeholder is shown first so the view has text while the lookup thread runs.
            text = getString(R.string.subscriber_only_content_placeholder_flex_id)
            // getFlexId runs off the main thread, and post hands the result back to the UI thread,
            // where views may be changed.
            thread {
                val flexHelper = FlexHelper()
                val id = flexHelper.getFlexId(applicationContext)

                post {
                    findViewById<TextView>(R.id.tv_subscriber_only_subscriber_number).apply {
                        // A null or blank id shows "Error" instead.
                        text =
                            if (!id.isNullOrBlank()) id else "Error"
                    }
                }

            }
        }

        //Fabric Analytics
        FabricEventLogger.getInstance(applicationContext)
            .logScreenView("Subscriber Only Content")

    }

}
