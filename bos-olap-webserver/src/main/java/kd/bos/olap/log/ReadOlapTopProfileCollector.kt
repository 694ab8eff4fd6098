/*
 * Collects profile readers and, for each one, adds its profile records from startTime to endTime
 * to the shared chart data under the reader's cube name, without exporting.
 */
package kd.bos.olap.log

import java.time.LocalDateTime

import kd.bos.olap.performanceStatistics.TopProfileEChartData

import kotlinx.coroutines.flow.FlowCollector

class ReadOlapTopProfileCollector(
    private val topProfileEChartData: TopProfileEChartData,
    private val startTime: LocalDateTime,
    private val endTime: LocalDateTime,
) : FlowCollector<IProfileReader> {
    override suspend fun emit(value: IProfileReader) {
        val flow = value.readProfileFlow(startTime, endTime)
        topProfileEChartData.addLines(flow, value.cubeName)
    }
}
