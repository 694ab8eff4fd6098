package kd.bos.olap.performanceStatistics

/**
 * 线程统计
 * @property threadDimension Array<String>
 * @property data Array<Array<Any?>>
 */
class EChartThread(val threadDimension: Array<String>, val data: Array<Array<Any?>>)
