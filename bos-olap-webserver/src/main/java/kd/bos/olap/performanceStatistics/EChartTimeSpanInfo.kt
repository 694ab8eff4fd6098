/*
 * Immutable holder of one time span's name, color and column range.
 */
package kd.bos.olap.performanceStatistics

class EChartTimeSpanInfo(val name: String, val color: String, val startIndex: Int, val endIndex: Int)
