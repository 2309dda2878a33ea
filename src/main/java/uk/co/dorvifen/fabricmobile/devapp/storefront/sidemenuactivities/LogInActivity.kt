/*
 * Screen where the user logs in with a ten-character User ID or, once credentials exist, sees that
 * ID and can log out. setupDsbButtons picks one of two layouts from the stored credentials and
 * wires the buttons; it runs on create and again after logout. Login checks the field, then calls
 * the login service on a background thread, disabling the input first and re-enabling it on any
 * response other than 200. Logout clears credentials, then on a background thread marks issues as
 * not owned, sends two local broadcasts and shows a logged-out dialog. Enabling, disabling and
 * that dialog are posted through View.post so they run on the UI thread.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlin.concurrent.thread
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.DSBUtilities
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

class LogInActivity : AppCompatActivity()
{
    /**
     * Open the create account screen in the web browser
     */
    private fun createAccount()
    {
        // The URL comes from a string resource and goes into an ACTION_VIEW intent, leaving the
        // choice of app to the system.
        val url = getString(R.string.create_account_url)

        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * Disable the UI to prevent user input whilst the app is doing something
     */
    private fun disableUi()
    {
        // Posting to the login button's queue runs the change on the UI thread, which is needed
        // because login calls this from a background thread.
        findViewById<Button>(R.id.bt_log_in_login).post(object : Runnable
        {
            override fun run()
            {
                findViewById<Button>(R.id.bt_log_in_login)?.isEnabled = false
                findViewById<EditText>(R.id.et_log_in_business_partner_number)?.isEnabled = false
            }
        })
    }

    /**
     * Re-enable the UI once the app activity has concluded
     */
    private fun enableUi()
    {
        // Same posting pattern as disableUi; called after each login response that is not a
        // success.
        findViewById<Button>(R.id.bt_log_in_login).post(object : Runnable
        {
            override fun run()
            {
                findViewById<Button>(R.id.bt_log_in_login)?.isEnabled = true
                findViewById<EditText>(R.id.et_log_in_business_partner_number)?.isEnabled = true
            }
        })
    }

    /**
     * Start the login process
     */
    private fun login()
    {
        // Hide the keyboard
        val imm =
            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden only when an input method is active and a view has focus, because
        // hiding needs that view's window token.
        if (imm.isActive && currentFocus != null)
        {
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }

        // If the business partner number is not set
        val businessPartnerEditText = findViewById<EditText>(R.id.et_log_in_business_partner_number)
        // The empty check runs first so that a blank field gets its own message instead of the
        // length error.
        if (businessPartnerEditText?.text?.isEmpty() == true)
        {
            businessPartnerEditText.error = "Please enter your User ID"
            return
        }

        // If the business partner number is not 10 characters
        if (businessPartnerEditText != null && businessPartnerEditText.text.length != 10)
        {
            // For example, an ID of "12345" has length 5, fails the length rule, gets this error,
            // and no login request is sent.
            businessPartnerEditText.error = "Please enter a valid User ID"
            return
        }

        // Log in on a background thread
        thread {
            // disableUi only queues its change, so the request below can start before the controls
            // are visibly disabled.
            disableUi()

            // The User ID is read again inside the thread, and the integer result is matched
            // against HTTP status codes and the service's own failure constant.
            val response = DSBUtilities.loginToB2BService(this, findViewById<EditText>(R.id.et_log_in_business_partner_number).text.toString())

            when (response)
            {
                // 200: HTTP "OK"
                // The login was successful; open the storefront in a fresh task
                200 ->
                {
                    val intent = Intent(this, StorefrontActivity::class.java)
                    // CLEAR_TASK with NEW_TASK starts the storefront in a fresh task and removes
                    // this activity from it, so back does not return to the login screen.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }

                // 401: HTTP "Unauthorized"
                401 ->
                {
                    // The unauthorised message stays until it is dismissed, unlike the LENGTH_LONG
                    // messages in the other branches.
                    Snackbar.make(
                        findViewById<View>(android.R.id.content),
                        getString(R.string.log_in_error_unauthorised),
                        Snackbar.LENGTH_INDEFINITE
                    ).show()
                    enableUi()
                }

                // Branches are tested in order, so this constant can only match a response that is
                // neither 200 nor 401.
                DSBUtilities.RESULT_LOGIN_FAILED ->
                {
                    Snackbar.make(
                        findViewById<View>(android.R.id.content),
                        getString(R.string.log_in_failure_generic_error),
                        Snackbar.LENGTH_LONG
                    ).show()
                    enableUi()
                }

                // Something therefore went wrong - display this to the user
                else ->
                {
                    // Any other code, such as 500, shows the general error text and unlocks the
                    // controls.
                    Snackbar.make(
                        findViewById<View>(android.R.id.content),
                        getString(R.string.log_in_error_misc_error),
                        Snackbar.LENGTH_LONG
                    ).show()
                    enableUi()
                }
            }
        }
    }

    /**
     * Logs out from the app
     */
    internal fun logout()
    {
        Log.i(TAG, "Logging out and refreshing purchases")
        // Credentials are cleared before the thread starts, and before setupDsbButtons reads them
        // again at the end of this method.
        DSBUtilities.clearDsbCredentials()

        thread {
            // Remove "owned" from all purchased issues...
            Log.i(TAG, "Removing entitlements...")

            // The background thread creates its own RealmDatabaseService and writes each changed
            // issue back on its own.
            val dbService = RealmDatabaseService()
            val issues = DatabaseController(dbService).getIssues(true)

            // For example, three issues returned by getIssues(true) lead to three updateIssue
            // calls, each with owned set to false.
            for (issue in issues)
            {
                issue.owned = false
                DatabaseController(dbService).updateIssue(issue)
            }

            // Ask for the purchases to be refreshed...
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("broadcastRefreshPurchases"))

            // Signal that the issues have been modified...
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("issueModified"))

            Log.i(TAG, "- Finished removing entitlements.")

            // The dialog comes only after every issue has been updated and both broadcasts have
            // been sent.
            showLoggedOut()
        }

        // This runs at once on the calling thread and does not wait for the entitlement thread to
        // finish.
        setupDsbButtons()
    }

    /**
     * Sets up the UI for the log in, and logged in status
     */
    private fun setupDsbButtons()
    {
        // A null result picks the logged-out layout; a non-null one shows its username in the
        // disabled field.
        val dsbCredentials = DSBUtilities.getDsbCredentials()

        // If there are no credentials,
        if (dsbCredentials == null)
        {
            findViewById<TextView>(R.id.tv_log_in_title)?.text = getString(R.string.manage_account_dsb_title_text)
            findViewById<TextView>(R.id.tv_log_in_subtitle)?.visibility = View.VISIBLE

            findViewById<TextView>(R.id.tv_log_in_logout)?.visibility = View.GONE

            findViewById<EditText>(R.id.et_log_in_business_partner_number)?.isEnabled = true
            // Clearing the field also removes an ID left over from the logged-in layout.
            findViewById<EditText>(R.id.et_log_in_business_partner_number)?.setText("")

            findViewById<Button>(R.id.bt_log_in_login)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.bt_log_in_login)?.setOnClickListener(object : View.OnClickListener
            {
                override fun onClick(v: View?)
                {
                    login()
                }
            })

            findViewById<Button>(R.id.bt_log_in_create_account)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.bt_log_in_create_account)?.isEnabled = true
            findViewById<Button>(R.id.bt_log_in_create_account)?.setOnClickListener(object : View.OnClickListener
            {
                override fun onClick(v: View?)
                {
                    createAccount()
                }
            })

            // INVISIBLE, unlike GONE, keeps the logout button's space in the layout.
            findViewById<Button>(R.id.bt_log_in_logout)?.visibility = View.INVISIBLE
        }

        else
        {
            findViewById<TextView>(R.id.tv_log_in_title)?.text = getString(R.string.manage_account_dsb_title_logged_in_text)
            findViewById<TextView>(R.id.tv_log_in_subtitle)?.visibility = View.GONE

            findViewById<TextView>(R.id.tv_log_in_logout)?.visibility = View.VISIBLE

            findViewById<EditText>(R.id.et_log_in_business_partner_number)?.setText(dsbCredentials.username)
            // Disabled so that the shown username cannot be edited while logged in.
            findViewById<EditText>(R.id.et_log_in_business_partner_number)?.isEnabled = false

            findViewById<Button>(R.id.bt_log_in_login)?.visibility = View.INVISIBLE

            findViewById<Button>(R.id.bt_log_in_create_account)?.visibility = View.INVISIBLE

            findViewById<Button>(R.id.bt_log_in_logout)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.bt_log_in_logout)?.setOnClickListener(object : View.OnClickListener
            {
                override fun onClick(v: View?)
                {
                    // Logout goes through a confirmation dialog first.
                    showLogOutDialog()
                }
            })
        }
    }

    /**
     * Shows a dialog asking whether the user wishes to log out
     */
    private fun showLogOutDialog()
    {
        val dialogBuilder = MaterialAlertDialogBuilder(this)
        dialogBuilder.setMessage(getString(R.string.manage_account_dsb_logout_title))
        // Only the positive button calls logout; the cancel button has a null listener, so it just
        // closes the dialog.
        dialogBuilder.setPositiveButton(getString(R.string.manage_account_dsb_logout_button_positive)) { _: DialogInterface, _: Int ->
            logout()
        }
        dialogBuilder.setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Shows a dialog advising the user that they have been logged out
     */
    private fun showLoggedOut()
    {
        // Posting to the title view runs the dialog on the UI thread, because logout calls this
        // from its background thread.
        findViewById<TextView>(R.id.tv_log_in_title).post(object : Runnable
        {
            override fun run()
            {
                val dialogBuilder = MaterialAlertDialogBuilder(this@LogInActivity)
                dialogBuilder.setTitle(getString(R.string.manage_account_dsb_logged_out_title))
                dialogBuilder.setMessage(getString(R.string.log_in_screen_logged_out_message))
                dialogBuilder.setNegativeButton(android.R.string.ok, null).show()
            }
        })

    }

    /**
     * Without credentials, going back closes every activity in the task
     * before the normal back behaviour runs.
     */
    override fun onBackPressed()
    {
        // finishAffinity does not return early, so super.onBackPressed still runs after it in both
        // cases.
        if (DSBUtilities.getDsbCredentials() == null)
        {
            Log.i(TAG, "No credentials, finishing app...")

            // Destroy all activities in the stack
            this.finishAffinity()
        }

        // Behave as normal
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_in)

        // This comes after setContentView because setupDsbButtons looks up its views in the
        // inflated layout.
        setupDsbButtons()

        FabricEventLogger.getInstance(applicationContext).logScreenView("LogIn")
    }

    companion object
    {
        // Produces log tags such as "Fabric.LogInActivity".
        val TAG = "Fabric." + LogInActivity::class.java.simpleName

        const val RESULT_LOGGEDIN = 1000
        const val EXTRA_DATA = "extraData"
    }
}
