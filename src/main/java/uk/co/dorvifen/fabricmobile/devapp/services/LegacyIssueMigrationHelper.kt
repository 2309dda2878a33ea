/*
 * Scans a public external-storage folder for issue folders named by numeric ids and records each
 * one in the database as a downloaded legacy PDF issue. migrateLegacyIssues walks two folder
 * levels and looks up the stored issue by folder name, then the content object by that issue's id,
 * and passes matches to migrateIssue. migrateIssue finds the folder's JSON manifest, saves the
 * updated issue and adds a LegacyPdfIssue holding the manifest text and folder path. Every
 * database step goes through a new DatabaseController around the one shared RealmDatabaseService.
 */
package uk.co.dorvifen.fabricmobile.devapp.services

import android.os.Environment
import android.util.Log
import java.io.File
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

class LegacyIssueMigrationHelper {
    companion object {
        val TAG = "Fabric.${LegacyIssueMigrationHelper::class.java.simpleName}"
        /**
         * Preference key set to true once a scan has finished.
         */
        const val PREFERENCE_HAS_CHECKED_FOR_LEGACY_ISSUES = "checkedForLegacyIssues"
    }

    /**
     * Shared by every DatabaseController this class creates.
     */
    val databaseService = RealmDatabaseService()
    
    /**
     * Download status and root directory are set only on the in-memory issue; they are saved only
     * if a manifest is found, because updateIssue runs inside that branch.
     */
    private fun migrateIssue(folder: File, contentObject: ContentObject, legacyIssue: uk.co.dorvifen.fabricmobile.devapp.data.models.Issue) {
        Log.i(TAG, "Going to migrate issue '${contentObject.title}'")

        legacyIssue.downloadStatus = Issue.DownloadStatus.DOWNLOADED
        legacyIssue.legacyRootDirectory = folder

        var legacyManifestFile: File? = null
        // If several files match, the one listed last is kept; a name with no dot is compared
        // whole, because substringAfterLast then returns the full name, so a file named "json"
        // also matches.
        for (file in folder.listFiles()) {
            if (file.name.substringAfterLast(".") == "json") {
                legacyManifestFile = file
            }
        }

        if (legacyManifestFile != null) {
            legacyIssue.legacyManifestFile = legacyManifestFile
            val legacyManifestContents = legacyManifestFile.readText()

            // Runs after the manifest file is set, so status, root directory and manifest are
            // saved in one update.
            DatabaseController(databaseService).updateIssue(legacyIssue)

            // The issue's stored legacy id text is turned into an Int for the LegacyPdfIssue
            // record.
            val legacyPdfIssue = LegacyPdfIssue(contentObject.id, Integer.valueOf(legacyIssue.legacyIssueId ?: ""), legacyManifestContents, folder.path)
            DatabaseController(databaseService).addLegacyIssue(legacyPdfIssue)
        }
    }

    fun migrateLegacyIssues() {
        // A missing or non-directory root returns before the preference is set, so a later call
        // scans again.
        val rootDirectory = Environment.getExternalStoragePublicDirectory("IMCReader")            ?: return
        if (!rootDirectory.isDirectory) {
            return
        }

        // Expected layout is root/<any folder>/<numeric issue id>/, with the manifest inside the
        // id folder.
        val contentDirs = rootDirectory.listFiles()
        if (contentDirs != null) {
            Log.i(TAG, "Found ${contentDirs.size} folders.")

            for (folder in contentDirs) {
                val folderContents = folder.listFiles()
                if (folderContents != null) {
                    for (file in folderContents) {
                        // Issue folders are named by their numeric legacy issue id
                        if (file == null || !file.isDirectory || file.name.toIntOrNull() == null) {
                            continue
                        }

                        // A folder named "123" is looked up as legacy id "123"; folders with no
                        // stored issue are skipped.
                        val legacyIssue = DatabaseController(databaseService).getIssue(legacyId = file.name)
                        if (legacyIssue == null) {
                            continue
                        }

                        val contentObject = DatabaseController(databaseService).getContentObject(legacyIssue.id)
                        if (contentObject != null) {
                            migrateIssue(file, contentObject, legacyIssue);
                        }
                    }
                }
            }
        }

        // Reached even when the root holds no folders, so an empty scan still counts as checked.
        DatabaseController(databaseService).setBooleanPreference(PREFERENCE_HAS_CHECKED_FOR_LEGACY_ISSUES, true)
    }
}
