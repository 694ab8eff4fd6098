/*
 * Describes a backup target on an SMB share by its address and credentials, each bound to the JSON
 * property of the same name. encodedUserInfo form-encodes each part and turns + into %20, so "a b"
 * becomes a%20b, and a null field becomes the text null.
 */
package kd.bos.olap.schedule

import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URLEncoder
import kd.bos.olapServer2.backup.BackupFile

class SMBBackupFile : BackupFile() {
    @JsonProperty("url")
    var url: String? = null

    @JsonProperty("userName")
    var userName: String? = null

    @JsonProperty("password")
    var password: String? = null

    /** userName:password percent-encoded, for the user info of an smb:// address */
    fun encodedUserInfo(): String = listOf(userName, password)
        .joinToString(":") { URLEncoder.encode(it.toString(), "UTF-8").replace("+", "%20") }

    /**
     * The password value is never part of this text.
     */
    override fun toString(): String {
        return "url:\$url, userName:\$userName, password: ***";
    }
}
