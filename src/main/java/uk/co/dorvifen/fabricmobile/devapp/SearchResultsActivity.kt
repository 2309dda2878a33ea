/*
 * Receives search intents: onCreate passes the launching intent and onNewIntent any later one to
 * handleIntent, which checks for ACTION_SEARCH.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class SearchResultsActivity : Activity() {

    private fun handleIntent(intent: Intent) {

        if (Intent.ACTION_SEARCH == intent.action) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        handleIntent(intent)
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
    }
}
