// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.monitorReports

/** A health report that a monitoring client commits (JSON body of commitHealthReport). */
class HealthReport(
    var id: String = "",
    var tag: String? = null,
    var cubeName: String? = null,
    var message: String? = null,
    var time: Long = System.currentTimeMillis()
)
