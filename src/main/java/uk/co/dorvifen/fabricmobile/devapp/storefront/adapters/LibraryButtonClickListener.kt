/*
 * Handles a library button tap in two steps: it sends a local broadcast for the issue, then logs
 * an analytics event named after the button text.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.content.Intent
import android.view.View
import android.widget.Button

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController

internal class LibraryButtonClickListener(val button: Button, val adapter: LibraryStorefrontRecyclerAdapter, val buttonText: String, val buttonTextColor: Int, val typeToUse: LibraryStorefrontRecyclerAdapter.ButtonType, val buttonToUse: Button, val buttonColor: Int, val broadcastString: String, val issueId: String) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The action comes from broadcastString, so one listener class serves every button kind;
        // receivers read the issue from the "issueId" extra.
        val intent = Intent(broadcastString)
        intent.putExtra("issueId", issueId)
        LocalBroadcastManager.getInstance(button.context).sendBroadcast(intent)

        val contentObject = DatabaseController(adapter.databaseService).getContentObject(issueId)
        // The title is looked up through the adapter's database service; an issue that is not
        // found is logged as "no-title".
        val title = contentObject?.title ?: "no-title"

        val map = mapOf(
                Pair(9, title)
        )

        FabricEventLogger.getInstance(button.context).logAction("Component - Library", "$buttonText button tapped", null, map)
    }
}
