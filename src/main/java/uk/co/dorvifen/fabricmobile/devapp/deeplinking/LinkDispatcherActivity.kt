/*
 * Entry activity for deep links. It hands its launching intent to a UriIntentMapper and finishes
 * at once, so it never stays open.
 */
package uk.co.dorvifen.fabricmobile.devapp.deeplinking

import android.app.Activity
import android.os.Bundle
import android.util.Log

class LinkDispatcherActivity : Activity() {

    companion object {
        val TAG = "Fabric.${LinkDispatcherActivity::class.java.simpleName}"
    }

    private val urlMapper  = UriIntentMapper(this, IntentHelper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "Catching deep link...")
        urlMapper.dispatchIntent(intent)
        this.finish()
    }

}
