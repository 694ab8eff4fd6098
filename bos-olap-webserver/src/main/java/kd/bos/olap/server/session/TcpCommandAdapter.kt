/*
 * Turns one request's boxed command into a lazy iterator of command executors. It reads the
 * server, request and response from the command's properties. It wraps each command with these and
 * the session in an OlapAgency, then picks the executor by the command's type. A batch command is
 * flattened level by level into its commands, and any other command yields a single executor.
 */
package kd.bos.olap.server.session

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olap.server.executor.ComputingCommandExecutor
import kd.bos.olap.server.executor.FunctionCommandExecutor
import kd.bos.olap.server.executor.MetaCommandExecutor
import kd.bos.olap.server.executor.QueryCommandExecutor
import kd.bos.olap.server.executor.WriteCommandExecutor
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.dataSources.BatchCommandInfo
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo

class TcpCommandAdapter {
    fun getCommandExecutor(request: OlapRequest): Iterator<AbstractCommandExecutor> {
        val boxedCommand = request.boxedCommand
        // All three properties must be present, because the one-argument getProperty throws on a
        // missing key; they are read before any executor is built.
        val currentServer = boxedCommand.getProperty<HttpOlapServer>("currentServer")
        val olapRequest = boxedCommand.getProperty<IOlapRequest>("request")
        val olapResponse = boxedCommand.getProperty<IOlapResponse>("response")

        fun agency(commandInfo: CommandInfo?) =
                OlapAgency(boxedCommand.cubeName, commandInfo, request.session, olapRequest, olapResponse)

        // the executors of the HTTP services (CoreService), each made when the caller comes to it
        fun executor(commandInfo: CommandInfo?): AbstractCommandExecutor = when (commandInfo) {
            // A null command gets a WriteCommandExecutor.
            null -> WriteCommandExecutor(currentServer, agency(null))
            is SelectCommandInfo -> QueryCommandExecutor(currentServer, agency(commandInfo))
            is MetadataCommandInfo -> MetaCommandExecutor(currentServer, agency(commandInfo))
            is ComputingCommandInfo -> ComputingCommandExecutor(currentServer, agency(commandInfo))
            is FunctionCommandInfo -> FunctionCommandExecutor(currentServer, agency(commandInfo))
            else -> throw Res.getRuntimeException("Unsupported commandInfo : $commandInfo")
        }

        val commandInfo = boxedCommand.commandInfo
        if (commandInfo is BatchCommandInfo) {
            // Executors are built only as the iterator advances, so an unsupported command in a
            // later level throws only when it is reached, after the earlier executors have been
            // handed out.
            return commandInfo.levels.asSequence()
                    .flatMap { it.commands.asSequence() }
                    .map { cmd ->
                        when (cmd) {
                            is ComputingCommandInfo, is MetadataCommandInfo -> executor(cmd)
                            else -> throw Res.getRuntimeException("Unsupported commandInfo : $cmd")
                        }
                    }
                    .iterator()
        }
        // Even the single executor is built lazily, on the first call to next.
        return sequence { yield(executor(commandInfo)) }.iterator()
    }
}
