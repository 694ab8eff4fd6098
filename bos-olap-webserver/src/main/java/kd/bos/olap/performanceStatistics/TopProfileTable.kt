/*
 * Builds a chart table from top-profile log entries, turning each entry into one row of profile
 * fields plus its cube name, with a matching title array. The rows and the titles line up only by
 * position, so the order of values and titles must change together.
 */
package kd.bos.olap.performanceStatistics

import kd.bos.olap.log.TopProfileLogData
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem

class TopProfileTable(timeData: Array<TopProfileLogData>){
    val command:EChartCommand
    val dimension:Array<TableTitle>

    init{
        val length=timeData.size
        val os = arrayOfNulls<Array<Any?>>(length)
        // With empty input this range is 0..-1, which runs no iterations and yields an empty
        // table.
        for (i in 0..(length-1)){
            val data=timeData[i]
            val profileIndex=data.profileLogData
            val cubeName=data.cubeName
            os[i]= arrayOf(profileIndex.threadName, profileIndex.commandType, profileIndex.commandId, profileIndex.traceId,
                    profileIndex.begin, profileIndex.waitingMetadataLock, profileIndex.calculating,
                    profileIndex.writing, profileIndex.finishing, profileIndex.end
                    , profileIndex.selectCount, profileIndex.writeCount
                    , profileIndex.metadataLockTimeSpan, profileIndex.dataLockTimeSpan
                    , profileIndex.selectOutputCount, cubeName)

        }
        // The loop fills every slot, so this converts the array to non-null rows without throwing.
        this.command= EChartCommand(os.requireNoNulls())
        // The first four and last titles map to the first four and last row values; the statistics
        // titles in between fill the middle columns.
        dimension = arrayOf(TableTitle(Res.Thread, "Thread"), TableTitle(Res.CommandType, "CommandType"), TableTitle(Res.CommandId, "CommandId"), TableTitle(Res.TraceId, "TraceId"),
                *CommandStatisticsItem.StandardCommandStatisticsItems.getAllCommandStatisticsTypeInfo().map {
                    TableTitle(it.caption, it.captionResKey)
                }.toTypedArray(),
                TableTitle(Res.CubeName, "CubeName"))

    }
}
