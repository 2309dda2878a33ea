package uk.co.dorvifen.fabricmobile.devapp.services.ziputilities

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

object ZipUtilities {

    val TAG = "Fabric." + ZipUtilities::class.java.simpleName

    /**
     * Unpacks every entry of the zip file into destDir, creating the directories it needs.
     * Returns false when the file can't be read as a zip or an entry would land outside destDir.
     */
    fun unzip(zip: File, destDir: File): Boolean {
        try {
            destDir.mkdirs()
            val root = destDir.canonicalPath + File.separator

            // Opening as a ZipFile throws an IOException when the file is not a zip archive.
            ZipFile(zip).close()

            ZipInputStream(zip.inputStream().buffered()).use { input ->
                var entry = input.nextEntry
                while (entry != null) {
                    val target = File(destDir, entry.name)
                    if (!target.canonicalPath.startsWith(root)) {
                        Log.e(TAG, "Zip entry ${entry.name} is outside ${destDir.path}")
                        return false
                    }

                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        target.outputStream().use { input.copyTo(it) }
                    }
                    entry = input.nextEntry
                }
            }
            return true
        } catch (e: IOException) {
            Log.e(TAG, "Could not unzip ${zip.path}: ${e.message}")
            return false
        }
    }
}
