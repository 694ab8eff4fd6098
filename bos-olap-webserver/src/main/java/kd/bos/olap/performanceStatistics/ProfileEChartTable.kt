package kd.bos.olap.performanceStatistics

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem.StandardCommandStatisticsItems

/**
 *  Profile data prepared for the ECharts front end.
 *  @param timeData all profile records
 *  @param minBeginTime the earliest begin time
 *
 */
class ProfileEChartTable(timeData: Array<ProfileLogData>, minBeginTime: Long) {

    companion object {
        /**
         * Dimensions of the thread data.
         */
        private val threadDimension = arrayOf("index", "name")
        /**
         * Column of the first time point in a command row, after Thread, CommandType, CommandId
         * and TraceId.
         */
        private const val timePointStartIndex = 4
    }

    val minTime = minBeginTime
    /**
     * All command rows.
     */
    val command: EChartCommand
    private val _threadData: Array<Array<Any?>>
    /**
     * Information for each time span:
     * its caption and its color.
     */
    val timeSpanInfo: Array<EChartTimeSpanInfo>
    /**
     * Column indexes of the time points, in order;
     * span i runs from column timeOrderIndex[i] to column timeOrderIndex[i + 1].
     */
    val timeOrderIndex: Array<Int>
    /**
     * Column titles of the table.
     */
    val dimension: Array<TableTitle> = (arrayOf(
        TableTitle(Res.Thread, "Thread"),
        TableTitle(Res.CommandType, "CommandType"),
        TableTitle(Res.CommandId, "CommandId"),
        TableTitle(Res.TraceId, "TraceId")
    ) + StandardCommandStatisticsItems.getAllCommandStatisticsTypeInfo().map { TableTitle(it.caption, it.captionResKey) }.toTypedArray())
    /**
     * Colors used for the time spans, in fixed order.
     */
    private val _colorArray = arrayOf("#096", "#ffde33", "#ff9933", "#cc0033", "#660099")
    /**
     * All thread data.
     */
    val thread: EChartThread

    init {
        // all time points; each one except the last starts a time span
        val timePointInfo = StandardCommandStatisticsItems.timePointInfo
        // time point columns follow the four leading title columns
        timeOrderIndex = timePointInfo.map { it.index + timePointStartIndex }.toTypedArray()
        // Every time point except the last starts a span that ends at the next one. The filtered
        // index equals the original index, so index + 1 stays in range. E.g. six time points at
        // columns 4..9 give five spans (4-5, 5-6, 6-7, 7-8, 8-9), one color each. More than six
        // time points would run past _colorArray.
        timeSpanInfo = timePointInfo.filterIndexed { index, _ -> index != timeOrderIndex.size - 1 }.mapIndexed { index, i ->
            EChartTimeSpanInfo(i.caption, _colorArray[index], timeOrderIndex[index], timeOrderIndex[index + 1])
        }.toTypedArray()
        val threadMap = mutableMapOf<String, Int>()
        // Row values are read by position against dimension and timeOrderIndex, so this column
        // order must not change.
        val os = timeData.mapIndexed { _, i ->
            val name = i.threadName
            // number each thread by first appearance
            threadMap.putIfAbsent(name, threadMap.size)
            // The Thread column holds the thread's number as text. E.g. threads A, B, A give "0",
            // "1", "0"; the names are in thread.
            arrayOf<Any?>(
                threadMap[name].toString(), i.commandType, i.commandId, i.traceId, i.begin, i.waitingMetadataLock,
                i.calculating, i.writing, i.finishing, i.end, i.selectCount, i.writeCount, i.metadataLockTimeSpan, i.dataLockTimeSpan,
                i.selectOutputCount
            )
        }
        this.command = EChartCommand(os.toTypedArray())
        // The map keeps insertion order, so thread rows come out as [0, name], [1, name], and so
        // on.
        this._threadData = threadMap.map { arrayOf<Any?>(it.value, it.key) }.toTypedArray()
        this.thread = EChartThread(threadDimension, _threadData)
    }
}
