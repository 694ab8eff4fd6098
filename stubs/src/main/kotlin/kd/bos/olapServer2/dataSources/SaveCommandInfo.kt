// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

/**
 * Write: the first line of a write's body. Each further row holds the values of [measures], then the members of [dimensions].
 */
open class SaveCommandInfo(
    var dimensions: List<String> = listOf(),
    var measures: List<String> = listOf()
) : CommandInfo() {
    override val type: String
        get() = "save"
}
