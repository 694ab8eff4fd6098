/*
 * Writes transaction commands to per-cube logs and reads them back by command id. For each cube
 * this workspace plugin creates a CubeTransactionLogPlugin that wraps a SeqLogger rolling files
 * under rootPath/cubeName, and write passes each entry to that cube plugin. The read methods use a
 * loaded cube plugin as the reader if one exists; otherwise they use a TransactionLogReader over
 * the same directory and name strategy. Reads collect a coroutine Flow by blocking, and return
 * arrays aligned to the order of the requested ids.
 */
package kd.bos.olap.log

import java.time.Instant

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapMessagePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect

import org.slf4j.LoggerFactory

class OlapTransactionLogPlugin(private val rootPath: String, pluginContext: OlapWorkspacePluginContext, olapServer: OlapServer) : OlapMessagePlugin<SeqLogElem, CubeTransactionLogPlugin>(pluginContext, true){
    companion object {
        val pluginKey = OlapTransactionLogPlugin::class.java
        private val log = LoggerFactory.getLogger(pluginKey)


        // 事务日志文件允许的最大记录数
        const val TRANSACTION_LOG_MAX_NUMBER = 1000L
        // 事务日志zip文件个数
        const val LOG_ZIP_FILE_COUNT = 10
        const val LOG_FAULT_TOLERANCE = 20
        const val LOG_PREFIX = "commands"
    }

    init {
        pluginContext.registerFunctionExecutor(TransactionCommandFunctionExecutor())
        pluginContext.registerFunctionExecutor(TransactionTraceFunctionExecutor(olapServer))
    }

    override val key: Class<OlapTransactionLogPlugin> = pluginKey

    /**
     * Shared by the writers and the fallback readers, so both resolve the same commands-prefixed
     * file names.
     */
    private val strategy = SeqLogger.createStrategy(CommandLogRecord::class.java, LOG_PREFIX)

    override val cubePluginKey get() = pluginKey

    override fun onError(ex: Throwable) {
        log.error("Failed to write transaction log file:", ex)
    }

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeTransactionLogPlugin {
        val transactionLogPath = Paths.get(rootPath, context.cubeName).toFile()
        // The cube's log directory must already exist; a missing one makes plugin creation fail
        // with the resource exception rather than being created.
        if(!transactionLogPath.exists()) throw Res.getIOException(Res.OlapTransactionLogPluginException_1, transactionLogPath)
        val writer = SeqLogger(transactionLogPath.path, TRANSACTION_LOG_MAX_NUMBER, LOG_ZIP_FILE_COUNT, LOG_FAULT_TOLERANCE, nameStrategy = strategy)

        return CubeTransactionLogPlugin(context, writer, this)
    }

    internal fun readRecords(cubeName: String, commandIds: Array<Long>) = ArrayList<CommandLogRecordEntity>().also { list ->
        runBlocking {
            readRecordFlow(cubeName, commandIds).collect {
                list.add(CommandLogRecordEntity(it.id, it.traceId, it.time))
            }
        }
    }.let {
        // Reorders results to match commandIds; an id without a record yields null in its slot,
        // and a duplicated id maps to the first match, e.g. ids [5, 3] with only record 3 found
        // gives [null, record3].
        commandIds.map { commandId -> it.find { elem -> elem.id == commandId } }.toTypedArray()
    }

    private suspend fun readRecordFlow(cubeName: String, commandIds: Array<Long>): Flow<CommandLogRecord> {
        // Prefers the already loaded cube plugin so reading does not force it to load; otherwise
        // the files are read directly.
        val reader: ITransactionLogReader = tryGetCubePluginWithoutLazyLoad(cubeName) ?: run {
            val path = Paths.get(rootPath, cubeName).toString()
            TransactionLogReader(cubeName, strategy, path)
        }
        return reader.readCommandFlow(commandIds)
    }

    fun readCommand(cubeName: String, commandIds: Array<Long>) = ArrayList<Pair<Long, String>>().also { list ->
        runBlocking {
            readRecordFlow(cubeName, commandIds).collect {
                // Only the first line of each command stream is kept.
                list.add(Pair(it.id, it.command.bufferedReader().use{ reader -> reader.readLine() }))
            }
        }
    }.let {
        // Unlike readRecords, an id with no record becomes an empty string instead of null.
        commandIds.map { commandId -> it.find { elem -> elem.first == commandId }?.second ?: "" }.toTypedArray()
    }

    fun write(cubeName: String, id: Long, traceId: Long?, command: Any){
        // Non-positive ids are not logged.
        if(id <= 0) return
        val plugin = getOrCreateCubePlugin(cubeName)
        // Wall-clock epoch milliseconds stamped on the entry.
        val timeOffset = Instant.now().toEpochMilli()

        // If no cube plugin is returned the entry is dropped, but an unsupported command type
        // still throws.
        when(command){
            is String ->  plugin?.write(SeqLogElem(id, traceId, timeOffset, command))
            is BigStreamCache -> plugin?.write(SeqLogElem(id, traceId, timeOffset, command))
            is CommandInfo -> plugin?.write(SeqLogElem(id, traceId, timeOffset, command))
            else -> throw Res.getRuntimeException(Res.OlapTransactionLogPluginException_2)
        }

    }
}
