// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.metadata.MetadataTypes

/**
 * Create or drop a cube or a sandbox. A cube is created with its [dimensions] (each with its members) and [measures].
 */
class MetadataCommandInfo(
    var metadataType: MetadataTypes = MetadataTypes.Cube,
    var action: CommandTypes = CommandTypes.create,
    var name: String = "",
    var dimensions: List<Dimension> = listOf(),
    var measures: List<String> = listOf()
) : CommandInfo() {
    override val type: String
        get() = "metadata"

    class Dimension(var name: String = "", var members: List<String> = listOf())
}
