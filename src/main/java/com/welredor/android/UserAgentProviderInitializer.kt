/*
 * Supplies a fresh UserAgentProviderImpl each time this function object is invoked.
 */
package com.welredor.android

import com.welredor.android.common.UserAgentProviderImpl

internal object UserAgentProviderInitializer : () -> UserAgentProviderImpl {

    override fun invoke(): UserAgentProviderImpl = UserAgentProviderImpl()
}
