// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.performanceStatistics

/**
 * The figures of one command, iterated in record order (-1 for one not reported).
 */
interface ICommandStatistics : Iterable<Pair<CommandStatisticsItem, Long>> {
    /** System.nanoTime() when the command began */
    val beginNanoTime: Long

    /** the last time point reported */
    val currentState: CommandStatisticsItem

    fun reportState(item: CommandStatisticsItem, value: Long)

    fun getState(item: CommandStatisticsItem): Long

    /** milliseconds since the command began */
    fun executeTime(): Long
}
