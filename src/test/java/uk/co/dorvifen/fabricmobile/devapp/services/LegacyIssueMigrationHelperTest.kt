/*
 * Checks that LegacyIssueMigrationHelper adopts an issue left in the external IMCReader folder.
 * Two issues are stored, and only one has a folder named after its legacy id, holding a JSON
 * manifest. After the migration only that issue is marked downloaded and gets a legacy record with
 * the manifest text, and a preference records that the check ran.
 */
package uk.co.dorvifen.fabricmobile.devapp.services

import android.content.Context
import android.os.Environment
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LegacyIssueMigrationHelperTest {

    @Test
    fun oldIssueFolderIsAdoptedOnce() {
        val context: Context = RuntimeEnvironment.getApplication()
        val db = DatabaseController(RealmDatabaseService())
        db.initialise(context)
        for ((id, legacyId) in listOf("1001" to "5001", "1002" to "5002")) {
            // Issues are matched to folders through legacyIssueId, here 5001 and 5002, and both
            // start as NOT_DOWNLOADED.
            db.addIssue(Issue(id, 1_780_000_000L).apply { legacyIssueId = legacyId; downloadStatus = Issue.DownloadStatus.NOT_DOWNLOADED })
            db.addContentObject(ContentObject(id, "100", "100", "Issue $id", null, AccessLevel.EVERYBODY,
                    VisibilityLevel.EVERYBODY, 1, null, ContentObjectType.ISSUE))
        }
        // Only 5001 gets a folder, so issue 1002 is the case with nothing to adopt.
        val folder = File(Environment.getExternalStoragePublicDirectory("IMCReader"), "History/5001").apply { mkdirs() }
        // The manifest is named after the legacy id, and its text is expected verbatim in the
        // legacy record.
        File(folder, "5001.json").writeText("{\"sections\":{}}")

        LegacyIssueMigrationHelper().migrateLegacyIssues()

        val adopted = db.getIssue("1001")!!
        assertEquals(Issue.DownloadStatus.DOWNLOADED, adopted.downloadStatus)
        assertEquals(folder.path, adopted.legacyRootDirectory!!.path)
        val legacy = db.getLegacyIssue("1001")!!
        // The legacy record holds the id as the number 5001, not the string.
        assertEquals(5001, legacy.issueId)
        assertEquals("{\"sections\":{}}", legacy.manifestJsonString)
        // Issue 1002 is left as it was, with no legacy record.
        assertEquals(Issue.DownloadStatus.NOT_DOWNLOADED, db.getIssue("1002")!!.downloadStatus)
        assertNull(db.getLegacyIssue("1002"))
        // SplashActivity runs the migration only while this is not set
        assertEquals(true, db.getBooleanPreference(LegacyIssueMigrationHelper.PREFERENCE_HAS_CHECKED_FOR_LEGACY_ISSUES))
    }
}
