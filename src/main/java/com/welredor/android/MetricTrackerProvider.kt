/*
 * Builds a MetricTrackerImpl on demand from the shared Welredor instance, passing only the map
 * half of each query-states pair plus its config, storage, database DAOs, context, error and log
 * sinks, metric updater and integer and date suppliers.
 */
package com.welredor.android

import com.welredor.android.metrics.MetricTrackerImpl
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType

internal class MetricTrackerProvider(private val welredor: Welredor) : () -> MetricTrackerImpl {
    override fun invoke(): MetricTrackerImpl {
        // Moshi needs the generic type Pair<String, Integer> built at runtime; javaObjectType
        // gives boxed Integer, since primitive int cannot be a type argument.
        val pairStringToIntType: ParameterizedType =
            Types.newParameterizedType(Pair::class.java, String::class.java, Int::class.javaObjectType)
        return MetricTrackerImpl(
                welredor.queryStatesSubject.map { it.second },
                LazyConfigProvider(welredor),
                welredor.userIdStorage,
                welredor.repositoryAdapterFactory.adapter(pairStringToIntType),
                welredor.database.eventDao(),
                welredor.database.metricDao(),
                welredor.clientContextProvider,
                welredor.errorReporter,
                welredor.logger,
                welredor.metricUpdater,
                RandomPercentage,
                CurrentDate
        )
    }
}
