/*
 * Saves every top-level object of a superfeed JSON array in parallel on a fixed thread pool sized
 * by feedManager.maxThreads, then broadcasts completion. A checksum of the whole feed, compared
 * with a stored preference, gives the flag passed to that broadcast. invoke blocks its calling
 * thread until every save task has finished.
 */
package uk.co.dorvifen.fabricmobile.devapp.managers

import android.content.Context
import android.util.Log
import com.crashlytics.android.Crashlytics
import org.json.JSONArray
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// Saves each top-level superfeed object on a thread pool, then broadcasts completion
internal class FeedManagerParseSuperfeedClosure(
        private val feedManager: FeedManager,
        private val jsonFeed: JSONArray,
        private val context: Context
) : () -> Unit {
    override fun invoke() {
        Log.i(FeedManager.TAG, "Parsing superfeed (${jsonFeed.length()} top level objects)")
        Crashlytics.setInt("superfeed_json_object_count", jsonFeed.length())
        Crashlytics.setInt("maxThreads", feedManager.maxThreads)

        val superfeed = jsonFeed.toString()
        val superfeedHash = feedManager.createChecksumForFeed(superfeed)
        val previousSuperfeedHash = DatabaseController(feedManager.databaseService).getStringPreference("notifiedOfCleartextBug")
        // True whenever the stored string differs from this feed's checksum, so an unchanged feed
        // yields false.
        val notifiedOfCleartextBug = previousSuperfeedHash != superfeedHash

        // The pool is kept on feedManager and replaced by a new one on each invocation.
        feedManager.feedReaderThreadPool = Executors.newFixedThreadPool(feedManager.maxThreads)

        feedManager.feedReaderThreadPool?.let { threadPool ->
            (0 until jsonFeed.length()).forEach { i ->
                threadPool.execute {
                    val feedObject = jsonFeed.getJSONObject(i)
                    feedManager.saveObject(feedObject, null, null)
                }
            }
            // shutdown lets queued saves finish; the loop then waits with no overall limit, so the
            // broadcast runs only after the last save ends.
            threadPool.shutdown()
            while (!threadPool.awaitTermination(1, TimeUnit.MINUTES)) {
                Log.i(FeedManager.TAG, "Still saving superfeed objects")
            }

            feedManager.broadcastCompletion(context, notifiedOfCleartextBug)
        }
    }
}
