/*
 * Turns a long press on a library button into a local "longclickIssue" broadcast that carries the
 * issue id.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.content.Intent
import android.view.View
import android.widget.Button

import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal class LibraryButtonLongClickListener(val button: Button, val adapter: LibraryStorefrontRecyclerAdapter, val buttonText: String, val buttonTextColor: Int, val typeToUse: LibraryStorefrontRecyclerAdapter.ButtonType, val buttonToUse: Button, val buttonColor: Int, val broadcastString: String, val issueId: String) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        val intent = Intent("longclickIssue")
        intent.putExtra("issueId", issueId)
        // LocalBroadcastManager returns true only when some receiver matched, so the long press is
        // consumed only then; otherwise Android also handles the press as a normal click.
        return LocalBroadcastManager.getInstance(button.context).sendBroadcast(intent)

    }
}
