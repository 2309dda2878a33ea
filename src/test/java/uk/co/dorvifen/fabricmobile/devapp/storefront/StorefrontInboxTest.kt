/*
 * Checks that the drawer's inbox item shows the count of unread Airship inbox messages and that
 * the count clears once the inbox entry is selected.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.urbanairship.UAirship
import com.urbanairship.richpush.RichPushMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import uk.co.dorvifen.fabricmobile.devapp.R

@RunWith(RobolectricTestRunner::class)
class StorefrontInboxTest {

    @Test
    fun unreadInboxCountReachesTheDrawerUntilTheInboxIsOpened() {
        val activity = Robolectric.buildActivity(StorefrontActivity::class.java).setup().get()
        val inboxItem = activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.drawer_inbox)

        UAirship.shared().inbox.deliverMessage(RichPushMessage("m1", "Welcome"))
        UAirship.shared().inbox.deliverMessage(RichPushMessage("m2", "Spring offer"))
        // The count reaches the badge only after the main looper runs, so both messages give 2.
        ShadowLooper.idleMainLooper()
        assertEquals("2", (inboxItem.actionView as TextView).text.toString())

        // The item is selected through the activity's own handler, as a drawer tap would do; the
        // badge then reads empty rather than 0.
        activity.onNavigationItemSelected(inboxItem)
        ShadowLooper.idleMainLooper()
        assertEquals("", (inboxItem.actionView as TextView).text.toString())
    }
}
