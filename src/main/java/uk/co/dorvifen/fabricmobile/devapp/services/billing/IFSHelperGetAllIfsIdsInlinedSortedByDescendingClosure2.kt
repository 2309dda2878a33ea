package uk.co.dorvifen.fabricmobile.devapp.services.billing

import java.util.Comparator

// Orders pairs by their second value, highest first.
class IFSHelperGetAllIfsIdsInlinedSortedByDescendingClosure2<T> : Comparator<T> {

  override fun compare(o: T, o1: T): Int {
    @Suppress("UNCHECKED_CAST")
    return compareValues(
      (o1 as Pair<*, Int>).second,
      (o as Pair<*, Int>).second
    )
  }
}
