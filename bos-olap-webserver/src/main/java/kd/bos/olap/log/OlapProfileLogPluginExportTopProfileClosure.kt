/*
 * Coroutine block for one reader that reads its profile records between startTime and endTime and
 * adds them to the chart data under the given cubeName.
 */
package kd.bos.olap.log

import java.time.LocalDateTime

import kd.bos.olap.performanceStatistics.TopProfileEChartData

import kotlinx.coroutines.CoroutineScope

internal class OlapProfileLogPluginExportTopProfileClosure(
    private val topProfileEChartData: TopProfileEChartData,
    private val reader: IProfileReader,
    private val startTime: LocalDateTime,
    private val endTime: LocalDateTime,
    private val cubeName: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val profile = reader.readProfileFlow(startTime, endTime)
        topProfileEChartData.addLines(profile, cubeName)
        // This runs after addLines, so this cube's lines are already in the chart data when the
        // export is called.
        topProfileEChartData.fileOutCubeCsv()
    }
}
