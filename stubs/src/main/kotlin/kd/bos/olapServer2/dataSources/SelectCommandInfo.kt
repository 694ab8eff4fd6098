// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

/**
 * Query: the cells grouped by [dimensions], [measures] summed, limited by [filter] (dimension -> members).
 * Each row is the measure values, then the members.
 */
class SelectCommandInfo(
    var dimensions: List<String> = listOf(),
    var measures: List<String> = listOf(),
    var filter: Map<String, List<String>> = mapOf(),
    var excludeDynamicCalcResult: Boolean = false
) : CommandInfo() {
    override val type: String
        get() = "select"
}
