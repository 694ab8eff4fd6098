// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem.StandardCommandStatisticsItems

class StandardCommandStatistics private constructor() : ICommandStatistics {
    override val beginNanoTime: Long = System.nanoTime()

    private val values = LongArray(StandardCommandStatisticsItems.getAllCommandStatisticsTypeInfo().size) { -1L }

    @Volatile
    override var currentState: CommandStatisticsItem = StandardCommandStatisticsItems.begin
        private set

    init {
        values[StandardCommandStatisticsItems.begin.index] = System.currentTimeMillis()
    }

    override fun reportState(item: CommandStatisticsItem, value: Long) {
        values[item.index] = value
        if (item.isTimePoint) {
            currentState = item
        }
    }

    /** reports time point [item] as now */
    fun reportNow(item: CommandStatisticsItem) = reportState(item, System.nanoTime() - beginNanoTime)

    /** adds [count] to count [item] */
    fun addCount(item: CommandStatisticsItem, count: Long) {
        values[item.index] = maxOf(values[item.index], 0L) + count
    }

    override fun getState(item: CommandStatisticsItem): Long = values[item.index]

    override fun executeTime(): Long = (System.nanoTime() - beginNanoTime) / 1_000_000L

    override fun iterator(): Iterator<Pair<CommandStatisticsItem, Long>> =
        StandardCommandStatisticsItems.getAllCommandStatisticsTypeInfo().map { it to values[it.index] }.iterator()

    companion object {
        val end: CommandStatisticsItem get() = StandardCommandStatisticsItems.end

        fun createCommandStatistics(): ICommandStatistics = StandardCommandStatistics()
    }
}
