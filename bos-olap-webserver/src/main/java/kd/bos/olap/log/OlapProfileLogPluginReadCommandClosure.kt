/*
 * Coroutine block that finds one command by id in the reader's command flow and writes its text to
 * stream.
 */
package kd.bos.olap.log

import java.io.OutputStream

import kd.bos.olapServer2.backup.sequenceLog.ProfileCmdData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull

/**
 * 读取 command data
 */
internal class OlapProfileLogPluginReadCommandClosure(
    private val reader: IProfileReader,
    private val commandId: Long,
    private val stream: OutputStream
) : suspend (CoroutineScope) -> ProfileCmdData? {
    override suspend fun invoke(scope: CoroutineScope): ProfileCmdData? {
        val commandFlow = reader.readCommandFlow(commandId)
        // firstOrNull stops collecting at the first element whose id equals commandId and writes
        // only that command as UTF-8; it returns null if no element matches.
        return commandFlow.firstOrNull { cmdData ->
            if (cmdData.id == commandId) {
                stream.write(cmdData.command.toByteArray(Charsets.UTF_8))
                true
            } else {
                false
            }
        }
    }
}
