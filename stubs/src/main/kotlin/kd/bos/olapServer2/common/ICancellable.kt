// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.common

interface ICancellable {
    val isCancelled: Boolean
    fun cancel()
}
