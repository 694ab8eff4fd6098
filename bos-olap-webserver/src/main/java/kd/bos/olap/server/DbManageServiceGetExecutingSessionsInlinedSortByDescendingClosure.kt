package kd.bos.olap.server

import kd.bos.olap.performanceStatistics.SessionItem

import kotlin.comparisons.compareValues

// Orders sessions by the execute time of their current command, descending; no command counts as -1.
class DbManageServiceGetExecutingSessionsInlinedSortByDescendingClosure<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val t1 = (o2 as SessionItem).currentCommand?.executeTime ?: -1L
        val t2 = (o1 as SessionItem).currentCommand?.executeTime ?: -1L
        return compareValues(t1, t2)
    }
}
