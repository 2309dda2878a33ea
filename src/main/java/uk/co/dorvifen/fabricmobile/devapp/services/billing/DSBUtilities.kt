package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import java.net.URLEncoder
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import org.json.JSONObject
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.DSBCredential
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.FabricMobileBackend
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController

/**
 * Log-in to the DSB service (email and password, or a business partner's user ID) and the
 * entitlements it holds for the logged-in user.
 */
object DSBUtilities {

    val TAG = "Fabric." + DSBUtilities::class.java.simpleName

    /* The log-in did not succeed: no answer from DSB, or (email log-in) the credentials were refused */
    const val RESULT_LOGIN_FAILED = 990

    const val DSB_LOGIN_PATH = "login"
    const val DSB_B2B_LOGIN_PATH = "b2b/login"
    const val DSB_ENTITLEMENTS_PATH = "entitlements"

    const val FIELD_USERNAME = "username"
    const val FIELD_TOKEN = "token"
    const val FIELD_ENTITLEMENTS = "entitlements"

    private val databaseService = RealmDatabaseService()

    fun hasDsbCredentials(): Boolean {
        return getDsbCredentials() != null
    }

    fun getDsbCredentials(): DSBCredential? {
        return DatabaseController(databaseService).getDsbCredentials()
    }

    fun clearDsbCredentials() {
        DatabaseController(databaseService).clearDsbCredentials()
    }

    /**
     * Log in with an email address and password. Blocks: call it off the main thread.
     *
     * @return  200 when logged in, 990 when refused or DSB could not be reached, else the HTTP code
     */
    fun login(context: Context, email: String, password: String): Int {
        val result = logInToDsb(context, DSB_LOGIN_PATH, mapOf("email" to email, "password" to password))
        return if (result == 401) RESULT_LOGIN_FAILED else result
    }

    /**
     * Log in with a business partner's user ID. Blocks: call it off the main thread.
     *
     * @return  200 when logged in, 401 when the ID is refused, 990 when DSB could not be reached,
     *          else the HTTP code
     */
    fun loginToB2BService(context: Context, userId: String): Int {
        return logInToDsb(context, DSB_B2B_LOGIN_PATH, mapOf("userId" to userId))
    }

    /**
     * Posts the log-in form and keeps the credentials DSB answers with.
     */
    private fun logInToDsb(context: Context, path: String, form: Map<String, String>): Int {
        Log.i(TAG, "Logging in to DSB ($path)")
        val future = RequestFuture.newFuture<String>()
        val request = VolleyWebService.StringWithParamsRequest(
            VolleyWebService.POST, "${context.getString(R.string.dsb_root_url)}/$path", form, future, future
        )
        request.retryPolicy = DefaultRetryPolicy(VolleyWebService.DEFAULT_TIMEOUT * 1000, 0, 1f)
        FabricMobileBackend.getInstance()?.addToRequestQueue(request, TAG)

        try {
            val answer = JSONObject(future.get(VolleyWebService.DEFAULT_TIMEOUT.toLong(), TimeUnit.SECONDS))
            DatabaseController(databaseService).setDsbCredentials(
                DSBCredential(answer.getString(FIELD_USERNAME), answer.getString(FIELD_TOKEN))
            )
            Log.i(TAG, "- Logged in as ${answer.getString(FIELD_USERNAME)}")
            return 200
        } catch (e: ExecutionException) {
            Log.e(TAG, "- Log-in failed: ${e.cause}")
            return (e.cause as? VolleyError)?.networkResponse?.statusCode ?: RESULT_LOGIN_FAILED
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
        } catch (e: TimeoutException) {
            Log.e(TAG, e.toString())
        } catch (e: org.json.JSONException) {
            Log.e(TAG, "- Unreadable log-in answer: $e")
        }
        return RESULT_LOGIN_FAILED
    }

    /**
     * Claims the issues DSB entitles the logged-in user to (by issue SKU), in the background.
     */
    fun syncDsbEntitlements(context: Context) {
        val credentials = getDsbCredentials() ?: return
        Log.i(TAG, "Synchronising entitlements with DSB")
        thread {
            val token = URLEncoder.encode(credentials.token, "UTF-8")
            val answer = WebServiceController(VolleyWebService())
                .getJsonObjectSync("${context.getString(R.string.dsb_root_url)}/$DSB_ENTITLEMENTS_PATH?token=$token")
            val entitlements = answer?.optJSONArray(FIELD_ENTITLEMENTS)
            if (entitlements == null) {
                Log.e(TAG, "- Could not get the DSB entitlements")
                return@thread
            }

            var claimedIssues = 0
            for (eIndex in 0 until entitlements.length()) {
                val issue = DatabaseController(databaseService).getIssue(productSku = entitlements.getString(eIndex)) ?: continue
                if (!issue.owned) {
                    issue.owned = true
                    DatabaseController(databaseService).updateIssue(issue)
                    claimedIssues += 1
                }
            }
            Log.i(TAG, "- Claimed $claimedIssues issues of ${entitlements.length()} DSB entitlements")

            if (claimedIssues > 0) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("issueModified"))
            }
        }
    }
}
