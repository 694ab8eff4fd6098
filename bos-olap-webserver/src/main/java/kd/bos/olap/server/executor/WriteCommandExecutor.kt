/*
 * Handles an HTTP cube write request. The body's first line is parsed as a JSON SaveCommandInfo,
 * and the rest stays in a buffered reader that executeCore passes to server.write. When the
 * server's transaction log is enabled, the body is first copied into a BigStreamCache, so the same
 * bytes can be written to the transaction log after the write, unless the executor is tied to a
 * sandbox.
 */
package kd.bos.olap.server.executor

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

class WriteCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    private val _cmd: SaveCommandInfo
    private val br: BufferedReader
    private var _cmdStr: String? = null
    private var streamCache: BigStreamCache? = null

    init {
        val sourceInputStream = olapAgency.request.inputStream
        var inStream: InputStream? = null
        try {
            inStream = if (currentServer.isTransactionLogEnabled) {
                streamCache = BigStreamCache()
                // The stream returned by copy is what br reads, so the command is parsed from the
                // cached copy.
                streamCache!!.copy(sourceInputStream)
            } else
                sourceInputStream
            // Runs before br consumes anything and reads only the cache's in-memory buffer, if it
            // has one.
            trySaveCmdStr()
            br = InputStreamReader(inStream, Charsets.UTF_8).buffered()
            val firstLine = br.readLine()
            _cmd = JsonHelper.mapper.readValue(firstLine, SaveCommandInfo::class.java)
        } catch (ex: Throwable) {
            // On any failure, both streams are closed before the exception is rethrown.
            inStream?.close()
            streamCache?.close()
            throw ex
        }
    }

    private fun trySaveCmdStr() {
        if (olapTrace.isEnabled(cubeName)) {
            streamCache?.let {
                val bf = it.tryGetInMemoryByteBuffer()
                // Only bodies under 4096 bytes are kept as trace text; larger ones make
                // getCommandStr fall back to command.toString().
                if (bf != null && bf.limit() < 4096)
                    _cmdStr = InputStreamReader(ByteArrayInputStream(bf.array(), 0, bf.limit()), Charsets.UTF_8).readText()
            }
        }
    }


    override fun getCommandStr(): String {
        return _cmdStr ?: command.toString()
    }

    override fun getAction(): String {
        return "cube:write"
    }

    override fun getCmdName(): String = "HttpWriteCommandExecutor"

    override val command: CommandInfo
        get() {
        return _cmd
    }

    override fun isSupportedCancel(): Boolean = true

    override fun isSupportSandbox(): Boolean = true

    override fun isSupportProfile(): Boolean = true

    override val transactionType: Int
        get() = TransactionTypes.WriteTransaction.code

    override fun executeCore(): String {
        server.write(_cmd, br, session)
        //写事务日志
        streamCache?.let {
            if (currentServer.isTransactionLogEnabled && !isAssociatedWithSandbox) {
                val version = olapAgency.session.transactionHandler.currentTransaction.version
                currentServer.transactionLog.write(cubeName, version, traceId, it)
                // Cleared after logging, so close no longer closes this cache.
                streamCache = null
            }
        }
        // The result is always the string "true"; failures surface as exceptions.
        return true.toString()
    }

    override fun close() {
        streamCache?.close()
        super.close()
    }
}
