/*
 * Reads at most 10000 profile records from the flow, stops at the first whose commandId exceeds
 * endId, and tracks the earliest begin time; it then writes the records and that time to the
 * output stream as JSON.
 */
package kd.bos.olap.performanceStatistics

import java.io.OutputStream

import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.takeWhile

class ProfileEChartDataJson(private val flow: Flow<ProfileLogData>, private val output:OutputStream, private val endId:Long){
    suspend fun fileOut(){
        val data = ArrayList<ProfileLogData>()
        // 0 means no begin time has been seen yet
        var minBeginTime = 0L
        flow
            .take(10000)
            .takeWhile { it.commandId <= endId }
            .collect{ plog ->
                if(minBeginTime == 0L || minBeginTime > plog.begin){
                    minBeginTime = plog.begin
                }
                data.add(plog)
            }

        val profileData = ProfileEChartTable(data.toTypedArray(), minBeginTime)
        val s = JsonHelper.mapper.writeValueAsString( profileData)
        // Kotlin's toByteArray encodes the JSON as UTF-8.
        output.write(s.toByteArray())
    }
}
