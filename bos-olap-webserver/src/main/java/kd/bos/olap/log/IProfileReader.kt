/*
 * Declares reads from one cube's profile log: entries between two timestamps, or the command data
 * for one command id, each as a Flow.
 */
package kd.bos.olap.log

import java.time.LocalDateTime

import kd.bos.olapServer2.backup.sequenceLog.ProfileCmdData
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData

import kotlinx.coroutines.flow.Flow

interface IProfileReader{
    val  cubeName: String
    suspend fun readProfileFlow(startTime:LocalDateTime,endTime:LocalDateTime):Flow<ProfileLogData>
    suspend fun readCommandFlow(commandId: Long): Flow<ProfileCmdData>
}
