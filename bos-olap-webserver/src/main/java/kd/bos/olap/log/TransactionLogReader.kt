/*
 * Reads command log records from a sequence-log directory as coroutine flows, selecting either one
 * command id or an array of ids. Each call builds a new CommandLogRecord reader from SeqLogger.
 */
package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.SeqLogNameStrategy
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger

import kotlinx.coroutines.flow.Flow

internal class TransactionLogReader(
        override val cubeName: String,
        private val strategy: SeqLogNameStrategy,
        private val rootPath: String
) : ITransactionLogReader {

    override suspend fun readCommandFlow(commandId: Long): Flow<CommandLogRecord>{
        // Both time arguments are null, so only the single command id is supplied.
        return SeqLogger.readDirectoryFlow(
                strategy, rootPath,
                null, null,
                commandId, null,
                SeqLogger.createReader(CommandLogRecord::class.java)
        )
    }

    override suspend fun readCommandFlow(ids: Array<Long>): Flow<CommandLogRecord>{
        // Uses the SeqLogger overload that takes the whole id array in place of the time and id
        // arguments.
        return SeqLogger.readDirectoryFlow(
                strategy, rootPath, ids,
                SeqLogger.createReader(CommandLogRecord::class.java)
        )
    }
}
