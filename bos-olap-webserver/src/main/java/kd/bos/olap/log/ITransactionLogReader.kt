/*
 * Declares reads of one cube's command log records, by one command id or an id array, as Flows.
 */
package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord

import kotlinx.coroutines.flow.Flow

interface ITransactionLogReader {
    val cubeName: String
    suspend fun readCommandFlow(commandId: Long): Flow<CommandLogRecord>
    suspend fun readCommandFlow(ids: Array<Long>): Flow<CommandLogRecord>
}
