// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * An error as the clients receive it: message and stack trace lines.
 */
class ExceptionInfo @JsonCreator constructor(
    @JsonProperty("errorMsg") val errorMsg: String,
    @JsonProperty("stackTrace") val stackTrace: List<String>
) {
    constructor(ex: Throwable) : this(ex.message ?: ex.toString(), ex.stackTrace.map { it.toString() })
}
