/*
 * For each user id emitted, the configuration is read once and the session is resolved under a
 * lock. The stored entry is reused or replaced, then rewritten with the current time.
 */
package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.common.Repository
import com.welredor.android.config.ConfigProvider
import com.welredor.android.identify.UserIdProvider
import io.reactivex.Observable

/**
 * A session lasts while the SDK is used at least once per sessionTimeoutInSeconds; each read
 * renews it. The session is kept in the repository as "userId sessionId lastUse".
 */
internal class SessionIdProviderImpl(
    private val repository: Repository,
    private val userIdProvider: UserIdProvider,
    private val configProvider: ConfigProvider,
    private val logger: Logger,
    private val idGenerator: () -> String,
    private val now: () -> Long
) : SessionIdProvider {

    /**
     * switchMap drops a pending configuration lookup when the user id changes.
     */
    override fun sessionIdObservable(): Observable<UserIdAndSessionId> =
        userIdProvider.userIdObservable().switchMap { userId ->
            configProvider.configuration.take(1).map { config -> session(userId, config.sessionTimeoutInSeconds * 1000L) }
        }

    @Synchronized
    private fun session(userId: String, timeoutInMs: Long): UserIdAndSessionId {
        val stored = repository.getString(KEY_SESSION)?.split(" ")
        val time = now()
        // Example: a timeout of 1800 s is 1,800,000 ms. With last use at 1,000,000 and now at
        // 2,500,000, the gap of 1,500,000 is under the timeout, so the stored id is reused.
        // Another user, an entry not in three parts, or an older last use creates a new session.
        val sessionId = if (stored != null && stored.size == 3 && stored[0] == userId && time - stored[2].toLong() < timeoutInMs) {
            stored[1]
        } else {
            idGenerator().also { logger.d("New session $it for user $userId") }
        }
        repository.putString(KEY_SESSION, "$userId $sessionId $time")
        return UserIdAndSessionId(userId, sessionId)
    }

    companion object {
        private const val KEY_SESSION = "session"
    }
}
