package uk.co.dorvifen.fabricmobile.devapp.services.downloading

/** Returns this path without its last "/"-separated component. */
fun String.getParentDirectory(): String {
    val lastPathComponent = split("/").last()
    return substring(0, length - lastPathComponent.length - 1)
}
