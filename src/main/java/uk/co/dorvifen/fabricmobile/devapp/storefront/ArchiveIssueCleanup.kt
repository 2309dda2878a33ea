/*
 * Deletes a manifest file, then recursively deletes a root folder; a null for either skips that
 * step.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import java.io.File
import kotlin.io.deleteRecursively

internal class ArchiveIssueCleanup(
    private val manifestFile: File?,
    private val rootFolder: File?
) : () -> Unit {
    override fun invoke() {
        deleteFiles()
    }

    private fun deleteFiles() {
        manifestFile?.delete()
        rootFolder?.deleteRecursively()
    }
}
