// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

/**
 * Sets [measure] to [value] on the cells that [filter] (dimension -> members) selects.
 */
class ComputingCommandInfo(
    var measure: String = "",
    var value: Any? = null,
    var filter: Map<String, List<String>> = mapOf()
) : CommandInfo() {
    override val type: String
        get() = "computing"
}
