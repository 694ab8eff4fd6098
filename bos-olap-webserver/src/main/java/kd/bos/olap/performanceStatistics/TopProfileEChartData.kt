/*
 * Gathers profile log records from cube flows into a SlowLogArray sized by top, then writes the
 * retained entries to the stream as a JSON TopProfileTable or as CSV. Records arrive through
 * addLines, each tagged with its cube name, before any output call, and every output method
 * rereads the retained set through getTop.
 */
package kd.bos.olap.performanceStatistics

import java.io.OutputStream

import kd.bos.olap.log.SlowLogArray
import kd.bos.olap.log.SlowLogElem
import kd.bos.olap.log.TopProfileLogData
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect

class TopProfileEChartData(private val output:OutputStream, top:Int){
    private val logArray = SlowLogArray(top)

    fun fileOut(){
        val array = getTop()
        // An empty set writes nothing, not even an empty table.
        if(array.isEmpty()) return
        val json = JsonHelper.mapper.writeValueAsString( TopProfileTable(array))
        output.write(json.toByteArray())
    }

    private fun getTop():Array<TopProfileLogData>{
        val top = logArray.getTopArray()
        if(top.isNotEmpty()){
            // The !! requires every retained element to carry profileLogData, and a null one
            // throws here.
            return top.map { TopProfileLogData(it.profileLogData!!, it.cubeName) }.toTypedArray()
        }
        return emptyArray()
    }

    suspend fun addLines(flow: Flow<ProfileLogData>, cubeName: String){
        val continueToken = CancellableToken.continueToken
        flow.collect{ plog ->
            if(continueToken.canContinue()) {
                logArray.add(SlowLogElem(plog, plog.end, plog.hashcode, cubeName))
            }
        }
    }

    fun fileOutCubeCsv(){
        val csvWriter = ProfileCsvWriter(output){
            arrayOf(
                Res.Thread,
                Res.CommandType,
                Res.CommandId,
                Res.TraceId
            ) + CommandStatisticsItem.StandardCommandStatisticsItems.getAllCommandStatisticsTypeInfo().map { it.caption }
        }
        val array = getTop()
        // Unlike fileOut, the header is written even when nothing was retained.
        csvWriter.writeHead()
        for(item in array){
            csvWriter.writeContent(item.profileLogData.getExportTableArray())
        }
    }

    fun fileOutOlapCsv(){
        val csvWriter = ProfileCsvWriter(output){
            arrayOf(
                Res.Thread,
                Res.CommandType,
                Res.CommandId,
                Res.TraceId
            ) + CommandStatisticsItem.StandardCommandStatisticsItems.getAllCommandStatisticsTypeInfo().map { it.caption }.toTypedArray() + Res.CubeName
        }
        val array = getTop()
        csvWriter.writeHead()
        for(item in array){
            csvWriter.writeContent(item.getExportTableArray())
        }
    }
}
