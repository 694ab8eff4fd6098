// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.performanceStatistics

/**
 * One figure a command reports: a time point (nanoseconds after the command began; begin itself in epoch
 * milliseconds) or a count. [index] is its position in a profile record.
 */
class CommandStatisticsItem(val index: Int, val caption: String, val captionResKey: String, val isTimePoint: Boolean) {

    override fun toString(): String = captionResKey

    object StandardCommandStatisticsItems {
        val begin = CommandStatisticsItem(0, "开始", "begin", true)
        val waitingMetadataLock = CommandStatisticsItem(1, "等待元数据锁", "waitingMetadataLock", true)
        val calculating = CommandStatisticsItem(2, "计算", "calculating", true)
        val writing = CommandStatisticsItem(3, "写入", "writing", true)
        val finishing = CommandStatisticsItem(4, "完成", "finishing", true)
        val end = CommandStatisticsItem(5, "结束", "end", true)
        val selectCount = CommandStatisticsItem(6, "查询数", "selectCount", false)
        val writeCount = CommandStatisticsItem(7, "写入数", "writeCount", false)
        val metadataLockTimeSpan = CommandStatisticsItem(8, "元数据锁时长", "metadataLockTimeSpan", false)
        val dataLockTimeSpan = CommandStatisticsItem(9, "数据锁时长", "dataLockTimeSpan", false)
        val selectOutputCount = CommandStatisticsItem(10, "查询输出数", "selectOutputCount", false)

        private val allItems: List<CommandStatisticsItem> = listOf(
            begin, waitingMetadataLock, calculating, writing, finishing, end,
            selectCount, writeCount, metadataLockTimeSpan, dataLockTimeSpan, selectOutputCount
        )

        /** the time points, in order; each but the last starts a time span */
        val timePointInfo: List<CommandStatisticsItem> = allItems.filter { it.isTimePoint }

        /** every item, in record order */
        fun getAllCommandStatisticsTypeInfo(): List<CommandStatisticsItem> = allItems
    }
}
