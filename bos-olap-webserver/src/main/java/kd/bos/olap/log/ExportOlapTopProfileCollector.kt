/*
 * Collects profile readers from a flow and, for each one, adds its profile records between
 * startTime and endTime to the shared chart data under that reader's cube name.
 */
package kd.bos.olap.log

import java.time.LocalDateTime

import kd.bos.olap.performanceStatistics.TopProfileEChartData

import kotlinx.coroutines.flow.FlowCollector

class ExportOlapTopProfileCollector(
    private val topProfileEChartData: TopProfileEChartData,
    private val startTime: LocalDateTime,
    private val endTime: LocalDateTime,
) : FlowCollector<IProfileReader> {
    override suspend fun emit(value: IProfileReader) {
        val profile = value.readProfileFlow(startTime, endTime)
        topProfileEChartData.addLines(profile, value.cubeName)
    }
}
