// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.monitorReports

/** The open health reports of a server (OlapServer.healthReports): committed, then solved by id or by tag. */
class HealthReports {
    private val reports = ArrayList<HealthReport>()

    @Synchronized
    fun commit(report: HealthReport) {
        require(report.id.isNotBlank()) { "A health report needs an id" }
        reports.removeAll { it.id == report.id && it.cubeName == report.cubeName }
        reports.add(report)
    }

    /** Solves the reports with [id] (of [cubeName] only, when given); an unknown id is refused. */
    @Synchronized
    fun solveById(id: String, cubeName: String?) {
        val solved = reports.removeAll { it.id == id && (cubeName == null || it.cubeName == cubeName) }
        require(solved) { "No health report $id" + (cubeName?.let { " of cube $it" } ?: "") }
    }

    /** Solves every report with [tag]. */
    @Synchronized
    fun solveByTag(tag: String) {
        reports.removeAll { it.tag == tag }
    }
}
