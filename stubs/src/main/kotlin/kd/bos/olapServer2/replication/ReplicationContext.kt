// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.replication

import java.io.File
import java.security.MessageDigest
import javax.xml.parsers.DocumentBuilderFactory
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.server.OlapServer
import org.slf4j.LoggerFactory
import org.w3c.dom.Element

/**
 * The replication settings of this node (single node). [autoMasterNode]: this node is the master, with the
 * slaves listed in <rootPath>/conf/replication.xml; otherwise it is a slave when replication.xml says so
 * (<role>slave</role>), else it takes no part in replication. replication.xml lists slaves as
 * <slave>host:port</slave> elements. [update] adds settings to the digest that nodes compare.
 */
class ReplicationContext(
    val webPort: Int,
    val rootPath: String,
    val token: String,
    val autoMasterNode: Boolean
) {
    private val digest = MessageDigest.getInstance("MD5")

    private var _server: OlapServer? = null

    /** the digest of the settings given to [update], in hex */
    val sensitiveConfigMd5: String
        get() = synchronized(digest) {
            (digest.clone() as MessageDigest).digest().joinToString("") { "%02x".format(it) }
        }

    internal val replicationXmlFile: File
        get() = Paths.get(rootPath, "conf", "replication.xml").toFile()

    fun update(value: Byte) {
        synchronized(digest) { digest.update(value) }
    }

    fun update(value: ByteArray) {
        synchronized(digest) { digest.update(value) }
    }

    internal fun attach(server: OlapServer) {
        _server = server
    }

    internal fun initialStatus(): ReplicationStatus = when {
        autoMasterNode -> ReplicationStatus.Master
        readElements("role").firstOrNull().equals("slave", true) -> ReplicationStatus.Slave
        else -> ReplicationStatus.None
    }

    internal fun slaves(): List<String> = readElements("slave")

    /** makes the first lock-total backup of a node that has none */
    fun initLockTotalBackup() {
        val server = _server ?: return
        try {
            if (server.backupRecords.isEmpty()) {
                server.backupOlap(BackupType.LockTotal)
            }
        } catch (ex: Exception) {
            logger.error("the initial lock-total backup failed", ex)
        }
    }

    private fun readElements(tagName: String): List<String> {
        val file = replicationXmlFile
        if (!file.exists()) {
            return listOf()
        }
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        val nodes = document.getElementsByTagName(tagName)
        return (0 until nodes.length).map { (nodes.item(it) as Element).textContent.trim() }.filter { it.isNotEmpty() }
    }

    private companion object {
        private val logger = LoggerFactory.getLogger(ReplicationContext::class.java)
    }
}
