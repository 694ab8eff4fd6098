// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.replication

import java.text.SimpleDateFormat
import java.util.Date

object TimeUtil {
    /** "yyyy-MM-dd HH:mm:ss"; a new formatter each time, as SimpleDateFormat is not thread-safe. */
    @JvmStatic
    val timeSdf: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    @JvmStatic
    fun toDateString(timeMillis: Long, format: SimpleDateFormat): String = format.format(Date(timeMillis))
}
