/*
 * Holds one fixed permission request code, 9001, as a compile-time constant.
 */
package uk.co.dorvifen.fabricmobile.devapp

object Permissions {
    const val WRITE_EXTERNAL_STORAGE_REQUEST_FOR_DATABASE_DUMP = 9001
}
