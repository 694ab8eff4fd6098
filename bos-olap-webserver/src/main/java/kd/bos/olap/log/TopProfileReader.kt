/*
 * Reads profile records from a sequence-log directory as coroutine flows, either by time range or
 * by command id. Both methods hand SeqLogger the same naming strategy and root path, and differ
 * only in which arguments are set and which record class the reader decodes.
 */
package kd.bos.olap.log

import java.time.LocalDateTime

import kd.bos.olapServer2.backup.sequenceLog.ProfileCmdData
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData
import kd.bos.olapServer2.backup.sequenceLog.SeqLogNameStrategy
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger

import kotlinx.coroutines.flow.Flow

class TopProfileReader(
        override val cubeName: String,
        private val strategy: SeqLogNameStrategy,
        private val rootPath: String
) : IProfileReader {

    override suspend fun readProfileFlow(
            startTime: LocalDateTime, endTime: LocalDateTime): Flow<ProfileLogData> {
        // Passes only the start and end time; the two arguments after them stay null.
        return SeqLogger.readDirectoryFlow(
                strategy, rootPath,
                startTime, endTime,
                null, null,
                SeqLogger.createReader(ProfileLogData::class.java)
        )
    }

    override suspend fun readCommandFlow(commandId: Long): Flow<ProfileCmdData> {
        return SeqLogger.readDirectoryFlow(
                strategy, rootPath,
                null, null,
                commandId, null,
                SeqLogger.createReader(ProfileCmdData::class.java)
        )
    }

}
