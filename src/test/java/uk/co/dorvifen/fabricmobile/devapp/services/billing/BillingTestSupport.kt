package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendServer
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/** What the billing tests share: the stand-in server, the database, broadcasts and waiting. */
object BillingTestSupport {

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun database() = DatabaseController(RealmDatabaseService())

    fun setUp() {
        BackendServer.start()
        database().initialise(context)
    }

    /** Runs the main looper until [done] holds (Volley, Play Billing and broadcasts answer on it). */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs a blocking call off the main thread while the main looper runs. */
    fun <T> offMainThread(call: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(call) }.start()
        waitFor("a blocking call") { result != null }
        return result!!.getOrThrow()
    }

    /** Keeps the local broadcasts sent with these actions. */
    fun recordBroadcasts(vararg actions: String): MutableList<Intent> {
        val received = Collections.synchronizedList(mutableListOf<Intent>())
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                received.add(intent)
            }
        }, filter)
        return received
    }

    /** The test's part: the store account has bought this product (the billing stand-in answers unpaid otherwise). */
    fun givePurchase(sku: String, purchaseTimeMillis: Long) {
        BillingClient::class.java
            .getDeclaredMethod("givePurchase", Context::class.java, String::class.java, Long::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(null, context, sku, purchaseTimeMillis)
    }

    fun http(method: String, path: String, body: String? = null): Pair<Int, String> {
        val connection = URL(BackendServer.BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to (stream?.bufferedReader()?.readText() ?: "")
    }
}
