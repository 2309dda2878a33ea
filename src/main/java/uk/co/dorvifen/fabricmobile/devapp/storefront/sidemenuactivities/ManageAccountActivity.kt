/*
 * Lets the user sign in to a DSB account with email and password, or sign out of it.
 * setupDsbButtons reads the stored DSB credentials and shows one of two layouts: editable fields
 * with login and forgot-password buttons, or read-only fields with a logout button. Login checks
 * the input on the main thread, then calls DSBUtilities.login on a worker thread and locks the
 * controls until it answers; success returns RESULT_OK carrying RESULT_LOGGEDIN and closes the
 * screen. Logout clears the credentials, marks the stored issues as not owned on a worker thread,
 * sends two local broadcasts and then shows a confirmation dialog.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface.BOLD
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_manage_account.*
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.DSBUtilities
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

class ManageAccountActivity : AppCompatActivity() {

    /**
     * Posts to the login button's queue so the changes run on the UI thread even when called from
     * the login worker thread; disabling the button and both fields stops a second submission
     * while a request is in progress.
     */
    private fun disableUi() {
        bt_manage_account_login.post {
            bt_manage_account_login?.isEnabled = false
            tv_manage_account_password?.isEnabled = false
            tv_manage_account_email_address?.isEnabled = false
        }
    }

    /**
     * Undoes disableUi, also through a posted runnable, after each failed login so the user can
     * correct the input and try again.
     */
    private fun enableUi() {
        bt_manage_account_login.post {
            bt_manage_account_login?.isEnabled = true
            tv_manage_account_password?.isEnabled = true
            tv_manage_account_email_address?.isEnabled = true
        }
    }

    /**
     * Hands the URL from the string resource to whichever installed app handles ACTION_VIEW for
     * it, so the reset happens outside this app.
     */
    private fun forgotPassword() {
        val url = resources.getString(R.string.dsb_forgot_password_url)
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(i)
    }

    private fun login() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Hide the keyboard if a view has focus.
        if (imm.isActive && currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }
        // The three checks run in order and each returns at its first failure, so only one field
        // error shows at a time. If the field view is null, the left side is null, null == 0 is
        // false, and the check passes.
        if ((tv_manage_account_email_address?.text?.length) == 0) {
            tv_manage_account_email_address?.error = "Please enter an email address"
            return
        }
        // Patterns.EMAIL_ADDRESS must match the whole text, because matches() is used rather than
        // find().
        if ((tv_manage_account_email_address != null) && (!Patterns.EMAIL_ADDRESS.matcher(tv_manage_account_email_address!!.text.toString()).matches())) {
            tv_manage_account_email_address.error = "Please enter a valid email address"
            return
        }
        if ((tv_manage_account_password?.text?.length) == 0) {
            tv_manage_account_password?.error = "Please enter your password"
            return
        }
        // Passing true starts the thread at once; the login call runs here and not on the main
        // thread.
        thread(true) {
            disableUi()
            // The shown cases treat 200 as success and DSBUtilities.RESULT_LOGIN_FAILED as bad
            // credentials; any other value falls through to the entitlement message.
            var result = DSBUtilities.login(this, tv_manage_account_email_address.text.toString(), tv_manage_account_password.text.toString())
            when (result) {
                200 -> {
                    // The caller finds RESULT_LOGGEDIN under the EXTRA_DATA key and can tell a
                    // login apart from other results.
                    val intent = Intent()
                    intent.putExtra(EXTRA_DATA, RESULT_LOGGEDIN)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                // A result of DSBUtilities.RESULT_LOGIN_FAILED is treated as bad credentials. Any
                // other code is reported as an entitlement failure, and the user can retry in both
                // cases once the UI is re-enabled.
                DSBUtilities.RESULT_LOGIN_FAILED -> {
                    // Anchored to the activity's content root, so it needs no particular view from
                    // the layout.
                    val mySnackbar = Snackbar.make(findViewById(android.R.id.content),
                        "Login failed, please check your username and password and try again",
                        Snackbar.LENGTH_LONG)
                    mySnackbar.show()
                    enableUi()
                }
                else -> {
                    val mySnackbar = Snackbar.make(findViewById(android.R.id.content),
                        "Failed to get your entitlements, please try again later",
                        Snackbar.LENGTH_LONG)
                    mySnackbar.show()
                    enableUi()
                }
            }
        }
    }

    /**
     * Credentials are cleared at once, before the worker thread starts, so the setupDsbButtons
     * call at the end already sees null and shows the logged-out layout while entitlements are
     * still being removed.
     */
    fun logout() {
        Log.i(TAG, "Logging out and refreshing purchases")
        DSBUtilities.clearDsbCredentials()

        thread {
            Log.i(TAG, "Removing entitlements...")
            val db: DatabaseServiceInterface = RealmDatabaseService()
            val issueController = DatabaseController(db)
            // Each issue returned here is marked not owned and written back through a new
            // DatabaseController over the same db.
            val allIssues = issueController.getIssues(true)
            for (issue in allIssues) {
                issue.owned = false
                val issueController2 = DatabaseController(db)
                issueController2.updateIssue(issue)
            }
            // Both broadcasts go out only after the loop has updated every issue, so listeners
            // that reload see the new owned values.
            val intent = Intent("broadcastRefreshPurchases")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            val intentUpdate = Intent("issueModified")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentUpdate)
            Log.i(TAG, "- Finished removing entitlements.")
            // Safe to call from this worker thread because showLoggedOut posts its dialog to the
            // UI thread.
            showLoggedOut()
        }

        // Update buttons.
        setupDsbButtons()
    }

    /**
     * A null result from getDsbCredentials means no DSB login is stored. onCreate and logout call
     * this, and each call sets the visibility, text and click listeners again for the current
     * state.
     */
    private fun setupDsbButtons() {
        val credentials = DSBUtilities.getDsbCredentials()
        if (credentials == null) {
            // Not logged in to DSB.
            tv_manage_account_title?.text = getString(R.string.manage_account_dsb_title_text)
            tv_manage_account_subtitle?.visibility = View.VISIBLE
            tv_manage_account_logout?.visibility = View.GONE
            tv_manage_account_email_address?.run {
                isEnabled = true
                setText("")
            }
            tv_manage_account_password?.run {
                isEnabled = true
                setText("")
            }
            bt_manage_account_login?.run {
                visibility = View.VISIBLE
                setOnClickListener {
                    login()
                }
            }
            bt_manage_account_forgot_password?.run {
                visibility = View.VISIBLE
                isEnabled = true
                setOnClickListener {
                    forgotPassword()
                }
            }
            bt_manage_account_logout?.visibility = View.INVISIBLE
        } else {
            // Logged in to DSB.
            tv_manage_account_title?.text = getString(R.string.manage_account_dsb_title_logged_in_text)
            tv_manage_account_subtitle?.visibility = View.GONE
            tv_manage_account_logout?.visibility = View.VISIBLE
            // The fields show the stored username and a placeholder password from resources, and
            // are disabled so they can't be edited while logged in.
            tv_manage_account_email_address?.run {
                setText(credentials.username)
                isEnabled = false
            }
            tv_manage_account_password?.run {
                setText(getString(R.string.manage_account_dsb_fake_password))
                isEnabled = false
            }
            bt_manage_account_login?.visibility = View.INVISIBLE
            bt_manage_account_forgot_password?.visibility = View.INVISIBLE
            bt_manage_account_logout?.run {
                visibility = View.VISIBLE
                setOnClickListener {
                    showLogOutDialog()
                }
            }
        }
    }

    /**
     * Only the positive button does anything; cancel passes a null listener, so the dialog just
     * closes.
     */
    private fun showLogOutDialog() {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setMessage(getString(R.string.manage_account_dsb_logout_title))
        builder.setPositiveButton(getString(R.string.manage_account_dsb_logout_button_positive)) { _, _ ->
            this@ManageAccountActivity.logout()
        }
        builder.setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    private fun showLoggedOut() {
        // Posting to the title view moves the dialog onto the UI thread, because logout calls this
        // from its worker thread.
        tv_manage_account_title.post {
            val builder = MaterialAlertDialogBuilder(this@ManageAccountActivity)
            builder.setTitle(getString(R.string.manage_account_dsb_logged_out_title))
            builder.setMessage(getString(R.string.manage_account_dsb_logged_out_message))
            builder.setNegativeButton(android.R.string.ok, null)
                    .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_account)
        // Must come after setContentView, because it looks up and changes the layout's views.
        setupDsbButtons()

        // Show the app name in bold within the subtitle.
        val subtitle1 = getString(R.string.manage_account_dsb_subtitle_1_text)
        val appName = getString(R.string.app_name)
        val subtitle2 = getString(R.string.manage_account_dsb_subtitle_2_text)
        val spannableString = SpannableStringBuilder("$subtitle1 $appName $subtitle2")
        // The span starts one past subtitle1 to skip the joining space and ends at
        // len(subtitle1)+len(appName)+2. With "Read" and "App" the text is "Read App …", the span
        // covers index 5 up to but not including 9, and so it takes in the app name and the space
        // after it.
        spannableString.setSpan(StyleSpan(BOLD), (subtitle1).length + 1, (subtitle1 + appName).length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val subtitleTextView = findViewById<TextView>(R.id.tv_manage_account_subtitle)
        subtitleTextView.text = spannableString

        // Records a screen view named "ManageAccount" each time the activity is created.
        FabricEventLogger.getInstance(applicationContext).logScreenView("ManageAccount")
    }

    companion object {
        /**
         * The log tag is the class's simple name after a "Fabric." prefix.
         */
        val TAG = "Fabric.${ManageAccountActivity::class.java.simpleName}"

        /**
         * The key under which the result intent carries RESULT_LOGGEDIN after a successful login.
         */
        const val EXTRA_DATA: String = "extraData"
        const val RESULT_LOGGEDIN = 1000
        const val RESULT_RESTORE_PURCHASES = 1001
    }
}
