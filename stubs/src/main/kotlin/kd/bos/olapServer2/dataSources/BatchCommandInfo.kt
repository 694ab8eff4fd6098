// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Commands run level by level. Each command's JSON names its command in "type" (computing, metadata).
 */
class BatchCommandInfo(var levels: List<Level> = listOf()) : CommandInfo() {
    override val type: String
        get() = "batch"

    class Level {
        @set:JsonDeserialize(using = CommandsDeserializer::class)
        var commands: List<CommandInfo> = listOf()
    }

    class CommandsDeserializer : JsonDeserializer<List<CommandInfo>>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): List<CommandInfo> {
            val nodes = p.readValueAsTree<ArrayNode>()
            return nodes.map { node ->
                val type = (node as ObjectNode).get("type")?.asText() ?: ""
                val commandClass = commandTypes[type] ?: throw IllegalArgumentException("unknown command type: '$type'")
                p.codec.treeToValue(node, commandClass)
            }
        }
    }

    companion object {
        private val commandTypes: Map<String, Class<out CommandInfo>> = mapOf(
            "computing" to ComputingCommandInfo::class.java,
            "metadata" to MetadataCommandInfo::class.java
        )
    }
}
