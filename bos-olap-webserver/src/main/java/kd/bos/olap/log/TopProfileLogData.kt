/*
 * Pairs profile data with a cube name, exporting the profile's columns followed by the cube name.
 */
package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData

class TopProfileLogData(
    val profileLogData: ProfileLogData,
        val cubeName: String
){
    fun getExportTableArray(): Array<Any?> {
        return arrayOf(*this.profileLogData.getExportTableArray(), cubeName)
    }
}
