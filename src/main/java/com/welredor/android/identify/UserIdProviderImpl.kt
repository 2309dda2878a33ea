/*
 * A lazily built BehaviorSubject holds the id. The repository is read only on first use, and each
 * subscriber gets the id at once.
 */
package com.welredor.android.identify

import com.welredor.android.common.Logger
import com.welredor.android.common.Repository
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The anonymous user id: made once and kept in the repository.
 */
internal class UserIdProviderImpl(
    private val repository: Repository,
    private val logger: Logger,
    private val idGenerator: () -> String
) : UserIdProvider {

    private val userId: BehaviorSubject<String> by lazy {
        val stored = repository.getString(KEY_USER_ID)
        // When nothing is stored, a new id is generated and saved before it is emitted, so later
        // starts reuse it.
        BehaviorSubject.createDefault(stored ?: idGenerator().also {
            repository.putString(KEY_USER_ID, it)
            logger.d("New user id: $it")
        })
    }

    override fun userIdObservable(): Observable<String> = userId.hide()

    companion object {
        private const val KEY_USER_ID = "userId"
    }
}
