/*
 * Pairs a caption with a title, both non-null strings.
 */
package kd.bos.olap.performanceStatistics

class TableTitle(val caption:String, val title:String)
