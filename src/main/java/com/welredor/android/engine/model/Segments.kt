package com.welredor.android.engine.model

/**
 * The ids of the active segment queries.
 */
internal fun Map<String, QueryState>.segments(): Set<String> =
    values.filter { "segment" in it.tags && it.result["active"] == true }.map { it.id }.toSortedSet()
