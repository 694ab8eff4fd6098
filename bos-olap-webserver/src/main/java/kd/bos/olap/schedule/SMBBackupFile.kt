package kd.bos.olap.schedule

import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.backup.BackupFile

class SMBBackupFile : BackupFile() {
    @JsonProperty("url")
    var url: String? = null

    @JsonProperty("userName")
    var userName: String? = null

    @JsonProperty("password")
    var password: String? = null

    override fun toString(): String {
        return "url:\$url, userName:\$userName, password: ***";
    }
}
