/*
 * Handles the first message of a request on a TCP connection in its idle state. Only a COMMAND
 * message is accepted; its JSON command info is parsed by command type, and execution is handed to
 * the session's assistant worker. deal then returns the next state at once, without waiting for
 * the worker: TcpReceiveData with the input stream for a WRITE, whose rows still have to arrive,
 * and TcpWorking otherwise. The worker sends back either the result or an error through the
 * channel context.
 */
package kd.bos.olap.server.tcp.fsm

import java.io.InputStream
import java.io.OutputStream
import kd.bos.olap.server.session.BoxedCommand
import kd.bos.olap.server.session.OlapRequest
import kd.bos.olap.server.session.TcpCommandAdapter
import kd.bos.olap.server.tcp.ExceptionHandler
import kd.bos.olap.server.tcp.OlapRequestHandle.Companion.writeError
import kd.bos.olap.server.tcp.OneToOneInputStream
import kd.bos.olap.server.tcp.RequestMessageInfo
import kd.bos.olap.server.tcp.TcpOlapRequest
import kd.bos.olap.server.tcp.TcpOlapResponse
import kd.bos.olap.server.tcp.TcpSessionManager
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.dataSources.BatchCommandInfo
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo

object TcpIdle : ITcpMachine {
    override fun deal(sessionManager: TcpSessionManager, messageInfo: RequestMessageInfo.MessageInfo): ITcpMachine {
        val messageType: RequestMessageInfo.Type = messageInfo.type
        if (messageType != RequestMessageInfo.Type.COMMAND) {
            throw RuntimeException("非法命令, $messageType")
        }
        val command = messageInfo.command
        val commandInfo = readCommandInfo(command)
        // the rows of a write arrive in DATA messages, read by the command while they come
        val stream = if (command.type == RequestMessageInfo.CommandType.WRITE) OneToOneInputStream() else null
        // Commands other than WRITE read from an empty stream that reports end of input at once.
        val request = TcpOlapRequest(messageInfo.extPropertiesList, stream ?: InputStream.nullInputStream())
        val ctx = sessionManager.ctx

        sessionManager.assistantWorker.work({ endWork ->
            // the worker is idle again before EOF reaches the client
            val response = TcpOlapResponse(ctx, endWork)
            val boxedCommand = BoxedCommand(command.cubeName, commandInfo, mapOf(
                    "currentServer" to sessionManager.currentServer,
                    "request" to request,
                    "response" to response))
            val outputStream = response.outputStream
            var result = ""
            // Every executor from the adapter runs in turn, but result is overwritten each time,
            // so only the last one's text is written; with no executors an empty body is written.
            TcpCommandAdapter().getCommandExecutor(OlapRequest(boxedCommand, sessionManager.session, request.inputStream, outputStream))
                    .forEach { result = it.execute() }
            outputStream.write(result.toByteArray(Charsets.UTF_8))
            outputStream.close()
        }) { ex, endWork ->
            // let the client finish sending its rows before the error
            stream?.let { runCatching { it.transferTo(OutputStream.nullOutputStream()) } }
            // runCatching ignores failures while draining, so endWork and the error reply still
            // happen.
            endWork()
            try {
                ctx.writeError(ex)
            } catch (e: Throwable) {
                // A failure to send the error is logged, not rethrown.
                ExceptionHandler.logger.error(ExceptionHandler.NETTY_FIELD, e)
            }
        }
        return if (stream != null) TcpReceiveData(stream) else TcpWorking
    }

    private fun readCommandInfo(command: RequestMessageInfo.Command): CommandInfo? {
        val mapper = JsonHelper.mapper
        val json = command.commandInfo
        // Types other than the six listed fail with the same illegal-command error that deal gives
        // for non-COMMAND messages.
        return when (command.type) {
            RequestMessageInfo.CommandType.QUERY -> mapper.readValue(json, SelectCommandInfo::class.java)
            RequestMessageInfo.CommandType.METADATA -> mapper.readValue(json, MetadataCommandInfo::class.java)
            RequestMessageInfo.CommandType.COMPUTING -> mapper.readValue(json, ComputingCommandInfo::class.java)
            RequestMessageInfo.CommandType.FUNCTION -> mapper.readValue(json, FunctionCommandInfo::class.java)
            RequestMessageInfo.CommandType.BATCH -> mapper.readValue(json, BatchCommandInfo::class.java)
            // the command of a write is the first line of its rows
            RequestMessageInfo.CommandType.WRITE -> null
            else -> throw RuntimeException("非法命令, ${command.type}")
        }
    }

    override val state: ITcpMachine.State
        get() = ITcpMachine.State.IDLE
}
