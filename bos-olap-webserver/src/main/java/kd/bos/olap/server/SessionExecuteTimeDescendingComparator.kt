package kd.bos.olap.server

import kd.bos.olap.performanceStatistics.SessionItem

import kotlin.comparisons.compareValues

// Orders sessions by the execute time of their current command, descending; no command counts as -1.
class SessionExecuteTimeDescendingComparator : Comparator<SessionItem> {
    override fun compare(o1: SessionItem, o2: SessionItem): Int {
        // o2 and o1 are read in swapped order, which reverses compareValues into descending order.
        val t1 = o2.currentCommand?.executeTime ?: -1L
        val t2 = o1.currentCommand?.executeTime ?: -1L
        return compareValues(t1, t2)
    }
}
