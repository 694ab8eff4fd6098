/*
 * Holds one slow-log entry (profile data, execution time, cube), and two entries count as the same
 * command when command hash and cube name match.
 */
package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData

class SlowLogElem(
        var profileLogData: ProfileLogData?,
        var execTime: Long,
        private val commandHashCode: String,
        val cubeName: String
) {
    /**
     * An execTime of Long.MAX_VALUE marks an empty entry, which isEmptyMsg detects.
     */
    constructor(): this(null, Long.MAX_VALUE,"","")

    fun isNotEmptyMsg(): Boolean = !isEmptyMsg()

    fun isEmptyMsg(): Boolean = execTime == Long.MAX_VALUE

    fun equalsCommand(other: SlowLogElem): Boolean{
        return this.commandHashCode == other.commandHashCode
                && this.cubeName == other.cubeName
    }
}
