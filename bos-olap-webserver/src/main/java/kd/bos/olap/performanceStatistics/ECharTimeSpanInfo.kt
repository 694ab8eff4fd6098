package kd.bos.olap.performanceStatistics

class ECharTimeSpanInfo(val name: String, val color: String, val startIndex: Int, val endIndex: Int)
