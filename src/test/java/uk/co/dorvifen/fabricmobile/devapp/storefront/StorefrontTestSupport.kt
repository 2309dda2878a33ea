package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController

/** What the storefront tests share: the stored feed, running the main looper, and the views on screen. */
object StorefrontTestSupport {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** Stores the backend stand-in's feed, with room on the disk for downloads. */
    fun storeFeed(db: DatabaseController, also: () -> Boolean = { true }) {
        db.initialise(context)
        ShadowStatFs.registerStats(context.filesDir, 1 shl 20, 1 shl 19, 1 shl 19)
        readFeed(db, also)
    }

    /** Reads the feed again, until its issues and tabs (and whatever [also] asks for) are stored. */
    fun readFeed(db: DatabaseController, also: () -> Boolean = { true }) {
        FeedManager().readFeeds(context, true)
        waitFor("the feed") { db.getIssue("1005") != null && db.getStorefrontTabs().isNotEmpty() && also() }
        Thread.sleep(200)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
