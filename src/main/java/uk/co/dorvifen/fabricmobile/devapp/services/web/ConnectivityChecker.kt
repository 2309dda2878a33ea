/*
 * Answers once whether the active network is connected; a missing connectivity service or no
 * active network gives false.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.web

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityChecker {
    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
