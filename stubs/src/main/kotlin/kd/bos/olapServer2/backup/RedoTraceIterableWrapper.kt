// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.backup

/** The changes of one cell's measure, newest first, and the storage they were read from. */
class RedoTraceIterableWrapper(val storageName: String, val iterator: Iterable<RedoTraceInfo>)
