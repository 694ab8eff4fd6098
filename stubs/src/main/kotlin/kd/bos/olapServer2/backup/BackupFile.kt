// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.backup

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Where a backup goes or a recovery comes from. Its subtypes are the server's
 * kd.bos.olap.schedule.DirectFile (the request or response body) and kd.bos.olap.schedule.SMBBackupFile (a share).
 * In JSON a file is {"type": "DirectFile" | "SMBBackupFile", ...}; without "type", one with a "url" is a share.
 */
abstract class BackupFile {

    /** reads the JSON form of a backup file into its subtype */
    class Deserializer : JsonDeserializer<BackupFile>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): BackupFile {
            val node = p.readValueAsTree<ObjectNode>()
            val typeName = node.remove("type")?.asText() ?: if (node.has("url")) SMB_FILE else DIRECT_FILE
            return p.codec.treeToValue(node, subtype(typeName))
        }
    }

    /** writes a backup file as its type only, so that no credentials reach the logs */
    class Serializer : JsonSerializer<BackupFile>() {
        override fun serialize(value: BackupFile, gen: JsonGenerator, serializers: SerializerProvider) {
            gen.writeStartObject()
            gen.writeStringField("type", value.javaClass.simpleName)
            gen.writeEndObject()
        }
    }

    companion object {
        private const val SUBTYPE_PACKAGE = "kd.bos.olap.schedule."
        private const val DIRECT_FILE = "DirectFile"
        private const val SMB_FILE = "SMBBackupFile"

        private fun subtype(typeName: String): Class<out BackupFile> {
            require(typeName == DIRECT_FILE || typeName == SMB_FILE) { "unknown backup file type: $typeName" }
            return Class.forName(SUBTYPE_PACKAGE + typeName).asSubclass(BackupFile::class.java)
        }

        /** the request or response body itself */
        fun direct(): BackupFile = subtype(DIRECT_FILE).getDeclaredConstructor().newInstance()
    }
}
