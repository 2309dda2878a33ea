package com.welredor.android

/**
 * An identity under a tag of the app's choosing; a null identity clears that tag.
 */
data class Alias(val tag: String, val identity: String?)
