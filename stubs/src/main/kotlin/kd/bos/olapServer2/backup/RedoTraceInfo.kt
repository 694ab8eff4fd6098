// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.backup

/**
 * One change of a cell's measure: its log sequence number, the transaction (the cube version it made),
 * its time (yyyy-MM-dd HH:mm:ss) and the value set.
 */
class RedoTraceInfo(val lsn: Long, val transactionId: Long, val time: String, val value: Any?)
