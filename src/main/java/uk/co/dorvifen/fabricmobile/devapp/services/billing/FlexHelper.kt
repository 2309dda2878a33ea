package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.content.Context
import android.util.Log
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController

/**
 * The subscriber's Flex id (subscriber number), which IFS gives for the app's IFS user once it
 * holds a subscription for it. Kept in a string preference once known.
 */
class FlexHelper {

    companion object {
        val TAG = "Fabric." + FlexHelper::class.java.simpleName

        const val PREF_FLEX_ID = "FlexId"
        const val IFS_GET_FLEX_ID_PATH = "api/Flex/GetFlexIdForUser"
    }

    private val databaseService = RealmDatabaseService()

    fun hasFlexId(context: Context): Boolean {
        return !DatabaseController(databaseService).getStringPreference(PREF_FLEX_ID).isNullOrBlank()
    }

    /**
     * The kept Flex id, else the one IFS has for the IFS user. Blocks: call it off the main thread.
     *
     * @return  The Flex id, or null if there is none
     */
    fun getFlexId(context: Context): String? {
        val keptFlexId = DatabaseController(databaseService).getStringPreference(PREF_FLEX_ID)
        if (!keptFlexId.isNullOrBlank()) {
            return keptFlexId
        }

        val publicationId = context.resources.getString(R.string.legacy_magazine_id).toInt()
        val ifsUserId = IFSHelper(publicationId).getPreferredIfsId() ?: return null
        val flexId = WebServiceController(VolleyWebService())
            .getStringSync("${IFSHelper.IFS_ROOT}/$IFS_GET_FLEX_ID_PATH/$ifsUserId")
            ?.removeSurrounding("\"")
        if (flexId.isNullOrBlank()) {
            Log.w(TAG, "No Flex id for the IFS user")
            return null
        }

        DatabaseController(databaseService).setStringPreference(PREF_FLEX_ID, flexId)
        return flexId
    }
}
