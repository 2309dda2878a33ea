/*
 * Shows a sign-up form for first name, last name and email, checks the fields, posts them on a
 * worker thread to the URL in resources, and then closes the screen. The brand_owner resource
 * decides whether the extra opt-in checkbox and second privacy link appear and what the
 * bbcwsubscribe value can be. registerUser validates and calls sendData. Only a non-null response,
 * or the "later" button, reaches exit. exit writes either a disable flag or a reminder timestamp
 * through DatabaseController, sends a local "dataCaptureActionCompleted" broadcast, and finishes.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import kotlin.concurrent.thread
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SimpleWebViewActivity
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController

class DataCaptureActivity : AppCompatActivity() {

    /**
     * Set once in onCreate. Read both for view visibility and for the bbcwsubscribe parameter.
     */
    private var isBbcBrand: Boolean = false;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_capture)
        /*
         * Use the menu theme for this Activity
         */
        setTheme(R.style.MenuActivity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Upper-casing makes the check case-insensitive, so "bbc" and "Bbc" both give true.
        isBbcBrand = applicationContext.getString(R.string.brand_owner).toUpperCase().equals("BBC")
        // Other brands hide the extra reasoning text, checkbox and privacy link. sendData then
        // sends "N" without reading the checkbox.
        if (!isBbcBrand) {
            val tvExtraReason: TextView = findViewById(R.id.tv_extra_reasoning)
            tvExtraReason.visibility = View.GONE
            val cbExtraCheckBox: CheckBox = findViewById(R.id.cb_extra)
            cbExtraCheckBox.visibility = View.GONE
            val tvExtraPrivacy: TextView = findViewById(R.id.tv_data_capture_extra_privacy_policy)
            tvExtraPrivacy.visibility = View.GONE
        }else{
            val extraUnderlinedText = this.getString(R.string.data_capture_extra_reasoning_label)
            val underlinedText = this.getString(R.string.app_name)
            val spanText: Spannable = SpannableStringBuilder("$underlinedText $extraUnderlinedText")
            // Bold covers only the app name plus a space: with a 3-character name the span is
            // indices 0 to 3, exclusive at both ends. The span is bold, not underlined.
            spanText.setSpan(
                    StyleSpan(Typeface.BOLD), 0, underlinedText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            val tvExtraReason: TextView = findViewById(R.id.tv_extra_reasoning)
            tvExtraReason.text = spanText
        }

        val dataReasoning = "We " + this.getString(R.string.data_capture_text)
        val tvDataReasoning: TextView = findViewById(R.id.tv_data_capture_reasoning)
        tvDataReasoning.text = dataReasoning

        // Easter egg
        findViewById<ImageView?>(R.id.iv_data_capture_brand_logo)?.setOnLongClickListener {
            // Long-pressing the logo offers a snackbar whose action forces a crash through
            // Crashlytics.
            Snackbar.make(
                    findViewById(android.R.id.content),
                    "Check Crashlytics service?",
                    Snackbar.LENGTH_SHORT
            )
                    .setAction("Check") {
                        Crashlytics.getInstance().crash()
                    }
                    .show()
            // Returning true consumes the long click, so no ordinary click follows it.
            true
        }

        // Computed once in onCreate as now plus 60,000 ms, so "later" stores a time one minute
        // after the screen opened, not one minute after the tap.
        val nextRemindDate: Long = System.currentTimeMillis() + 1000 * 60
        findViewById<Button>(R.id.btn_data_capture_register).setOnClickListener {
            registerUser()
        }

        findViewById<Button>(R.id.btn_data_capture_later).setOnClickListener {
            // Stores the reminder but sets neither the sent flag nor the disable flag, so the form
            // can return.
            exit(false, nextRemindDate)
        }

        findViewById<TextView>(R.id.tv_data_capture_immediate_privacy_policy).setOnClickListener {
            openWebpage(getString(R.string.privacy_policy_url))
        }

        findViewById<TextView>(R.id.tv_data_capture_extra_privacy_policy).setOnClickListener {
            openWebpage(getString(R.string.bbc_privacy_policy_url))
        }

        FabricEventLogger.getInstance(applicationContext).logScreenView("Data capture")
        // Enter in the email field submits like the register button. Only ACTION_DOWN triggers it,
        // so the matching key-up does not submit twice. Other keys return false and reach the
        // field.
        findViewById<EditText>(R.id.tv_manage_account_email_address)
                .setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        registerUser()
                        return@setOnKeyListener true
                    }
                    false
                }
        FabricEventLogger.getInstance(applicationContext).logAction(
                "componentDataCapture",
                "formViewed",
                "hamburgerMenu")
    }

    /**
     * A reminder of 0, the default, stores nothing. hasSentData also implies permanent disabling.
     * Preferences are written before the broadcast goes out, and the broadcast stays inside the
     * app through LocalBroadcastManager.
     */
    private fun exit(hasSentData: Boolean, reminder: Long = 0, permanentlyDisable: Boolean = false) {
        val intent = Intent()
        intent.action = "dataCaptureActionCompleted"
        if (hasSentData) {
            intent.putExtra("datacaptureSent", true)
        }
        if (reminder > 0) {
            setupDataCaptureReminder(reminder)
        }
        // For example, exit(true) puts both "datacaptureSent" and "dataCapturePermanentlyDisable"
        // on the intent and stores the disable flag.
        if(permanentlyDisable||hasSentData) {

            intent.putExtra("dataCapturePermanentlyDisable", true)
            setDataCaptureDisable(true)
        }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        finish()
    }

    /**
     * Shows the page in SimpleWebViewActivity, passing the address as the "url" extra.
     */
    private fun openWebpage(url: String) {
        val intent: Intent = Intent(applicationContext, SimpleWebViewActivity::class.java)
                .apply {
                    putExtra("url", url)
                }
        startActivity(intent)
    }

    /**
     * Checks run in order first name, last name, email, and stop at the first failure. Only one
     * field shows an error at a time, and nothing is sent until all pass.
     */
    private fun registerUser() {
        val etFirstName: EditText = findViewById(R.id.tv_data_capture_first_name)
        val firstName = etFirstName.text.toString()
        if (firstName.isEmpty()) {
            etFirstName.error = getString(R.string.data_capture_error_first_name_empty)
            return
        }
        val etLastName: EditText = findViewById(R.id.tv_data_capture_last_name)
        val lastName = etLastName.text.toString()
        if (lastName.isEmpty()) {
            etLastName.error = getString(R.string.data_capture_error_last_name_empty)
            return
        }
        val etEmail: EditText = findViewById(R.id.tv_manage_account_email_address)
        val emailAddress = etEmail.text.toString()
        if (emailAddress.isEmpty()) {
            etEmail.error = getString(R.string.data_capture_error_email_empty)
            return
        } else {
            if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.text.toString()).matches()) {
                etEmail.error = getString(R.string.data_capture_error_email_invalid)
                return
            }
        }
        sendData(firstName, lastName, emailAddress, isBbcBrand, "com.dorvifen.bbchistorymag",
                "6.2.12.1")
    }

    /**
     * The map is built on the calling UI thread, so the checkbox is read there before the worker
     * starts. bbcwsubscribe is "Y" only when the brand check passed and the box is ticked,
     * otherwise "N".
     */
    private fun sendData(firstName: String, lastName: String, emailAddress: String,
            isBbcBrand: Boolean, appName: String, appVersion: String) {
        val params: MutableMap<String, String> = mutableMapOf(
                "firstname" to firstName,
                "lastname" to lastName,
                "publication" to appName,
                "newsletter" to "0",
                "thirdparty" to "1",
                "devicetype" to "android",
                "openudid" to "12345",
                "osversion" to Build.VERSION.INCREMENTAL,
                "appversion" to appVersion,
                "email" to emailAddress,
                "applepushdevicetoken" to "123456789",
                "submit" to "1",
                "bbcwsubscribe" to (if (isBbcBrand) if (findViewById<CheckBox>(
                                R.id.cb_extra).isChecked) "Y" else "N" else "N")
        )
        val btnRegister: Button = findViewById(R.id.btn_data_capture_register)
        // Dimming and disabling the button blocks repeat submits while the request runs. Both
        // worker branches restore it through post on the UI thread.
        btnRegister.alpha = 0.5F
        btnRegister.isClickable = false
        // postStringWithParamsSync blocks, so it runs off the main thread. Every view change from
        // here is posted back to the button's UI thread.
        thread(start = true) {
            val url: String = getString(R.string.data_capture_url)
            // Connectivity is checked on the worker. When offline, no request is made, no tap is
            // logged, and the form stays open with a snackbar.
            if (ConnectivityChecker.isConnected(applicationContext)) {
                val webServiceController = WebServiceController(
                        VolleyWebService())
                val response = webServiceController.postStringWithParamsSync(url, params)
                btnRegister.post {
                    btnRegister.alpha = 1F
                    btnRegister.isClickable = true
                }
                // Logged after the request returns, whether or not a response came back, using the
                // button's label as the value.
                FabricEventLogger.getInstance(applicationContext).logAction(
                        "componentDataCapture",
                        "buttonTapped",
                        btnRegister.text.toString())
                // A post that got an answer marks data as sent and disables the form permanently.
                // No reminder is stored. A failed post leaves the form open so the user can retry.
                if (response != null) {
                    exit(true)
                }
            } else {
                btnRegister.post {
                    btnRegister.alpha = 1F
                    btnRegister.isClickable = true
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.data_capture_snackbar_no_connection),
                            Snackbar.LENGTH_LONG)
                            .show()

                }
            }
        }
    }

    /**
     * Each call builds a fresh DatabaseController over a new RealmDatabaseService and writes under
     * the shared key from the companion.
     */
    private fun setDataCaptureDisable(disable: Boolean) {
        val preferenceController = DatabaseController(RealmDatabaseService())
        preferenceController.setBooleanPreference(
                PREFERENCE_DISABLE_DATA_CAPTURE, disable)
    }

    private fun setupDataCaptureReminder(remindTimestamp: Long) {
        val preferenceController = DatabaseController(RealmDatabaseService())
        preferenceController.setLongPreference(
                PREFERENCE_DATA_CAPTURE_REMINDER_TIMESTAMP, remindTimestamp)
    }

    /**
     * The preference keys are the contract with whatever code reads the disable flag and reminder
     * time, so changing a value here orphans stored data.
     */
    companion object {
        const val PREFERENCE_DISABLE_DATA_CAPTURE = "disable_data_capture"
        const val PREFERENCE_DATA_CAPTURE_REMINDER_TIMESTAMP = "data_capture_reminder_millis"
        val TAG = "Fabric." + DataCaptureActivity::class.java.simpleName
    }
}
