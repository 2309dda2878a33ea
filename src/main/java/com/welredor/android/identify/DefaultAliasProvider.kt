/*
 * Alias provider under the "default" tag, whose identity callers set directly.
 */
package com.welredor.android.identify

class DefaultAliasProvider : AliasProvider(TAG) {
    fun setIdentity(identity: String) = setAlias(identity)

    companion object {
        private const val TAG = "default"
    }
}
