/*
 * Connects a cube's sequence log to the plugin framework. Written messages go to the SeqLogger as
 * their id plus log data, and flush and close pass straight to the same logger. Reads return
 * CommandLogRecord flows for one command id or for several.
 */
package kd.bos.olap.log

import java.io.Closeable

import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.storages.plugins.CubeMessagePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext

import kotlinx.coroutines.flow.Flow

@Suppress("EXPERIMENTAL_API_USAGE")
class CubeTransactionLogPlugin(
    pluginContext: CubeWorkspacePluginContext,
    private val logger: SeqLogger,
    parent: OlapTransactionLogPlugin
) : CubeMessagePlugin<SeqLogElem>(pluginContext, parent), ITransactionLogReader, Closeable {
    /**
     * Both readCommandFlow overloads build a fresh CommandLogRecord reader on each call and return
     * the logger's flow unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun readCommandFlow(commandId: Long): Flow<CommandLogRecord> =
        logger.read(commandId, SeqLogger.createReader(CommandLogRecord::class.java))

    override val cubeName: String = pluginContext.cubeName
    override suspend fun readCommandFlow(ids: Array<Long>): Flow<CommandLogRecord> =
        logger.read(ids, SeqLogger.createReader(CommandLogRecord::class.java))


    /**
     * Every instance returns the shared OlapTransactionLogPlugin.pluginKey, so the key is the same
     * for every cube.
     */
    override val key: Any
        get() = OlapTransactionLogPlugin.pluginKey

    override fun writeCore(message: SeqLogElem) {
        logger.write(message.id, message.logData)
    }

    override fun flushCore() {
        logger.flush()
    }

    override fun closeCore() {
        logger.close()
    }


}
