/*
 * Builds an ErrorReporterImpl from shared Welredor components, casting each one to the interface
 * the reporter expects.
 */
package com.welredor.android

import com.welredor.android.common.Logger
import com.welredor.android.common.UserAgentProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.errorreporting.ErrorReporterImpl
import com.welredor.android.identify.UserIdProvider

internal class ErrorReporterInit(private val welredor: Welredor) : () -> ErrorReporterImpl {

    /**
     * LazyConfigProvider reads welredor.configProvider on every request rather than once at
     * construction. Timestamps come from System.currentTimeMillis.
     */
    override fun invoke(): ErrorReporterImpl = ErrorReporterImpl(
        configProvider = LazyConfigProvider(welredor),
        dao = welredor.errorDao,
        userIdProvider = welredor.userIdStorage as UserIdProvider,
        userAgentProvider = welredor.userAgentProvider as UserAgentProvider,
        clientContext = welredor.clientContextProvider as ClientContextProvider,
        logger = welredor.logger as Logger,
        currentTimeFunc = System::currentTimeMillis
    )
}
