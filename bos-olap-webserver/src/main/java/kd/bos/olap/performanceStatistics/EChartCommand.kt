package kd.bos.olap.performanceStatistics

/**
 * 查询统计
 * @property data Array<Array<Any?>>
 */
class EChartCommand(val data: Array<Array<Any?>>)
