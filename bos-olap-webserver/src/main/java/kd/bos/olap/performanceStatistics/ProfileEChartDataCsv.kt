/*
 * Streams profile log records into CSV on the output stream: a header of four fixed captions plus
 * every standard statistics caption, then one row per record until 10000 records or a command id
 * past endId.
 */
package kd.bos.olap.performanceStatistics

import java.io.OutputStream

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem.StandardCommandStatisticsItems

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.takeWhile

class ProfileEChartDataCsv constructor(private val flow: Flow<ProfileLogData>, private val output: OutputStream, private val
endId: Long) {

    suspend fun fileOut(){

        val profileCsvWriter = ProfileCsvWriter(output) {
            // header
            arrayOf<String>(
                Res.Thread, Res.CommandType, Res.CommandId, Res.TraceId,

                *StandardCommandStatisticsItems.getAllCommandStatisticsTypeInfo().map { it.caption }.toTypedArray()

            )
        }
        // write the header
        profileCsvWriter.writeHead()
        // take counts records read, and takeWhile ends the whole stream at the first id above
        // endId; ids 5, 6, 9, 7 with endId 7 write only 5 and 6.
        flow.take(10000).takeWhile { v: ProfileLogData -> return@takeWhile v.commandId <= endId }.collect { profileCsvWriter.writeContent(it.getExportTableArray()) }

    }


}
