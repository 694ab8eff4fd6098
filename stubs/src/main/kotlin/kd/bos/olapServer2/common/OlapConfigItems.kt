// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.common

import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigIntTypeItem

/** The engine's own configuration items; the web server adds them to its own list. */
object OlapConfigItems {
    /** Seconds a query, computing or top profile may run before its continue token stops it; 0 means no limit. */
    val queryTimeoutConfigItem = OlapConfigIntTypeItem("queryTimeout", 600, 0, Int.MAX_VALUE)

    val items: Map<String, OlapConfigItem> = listOf<OlapConfigItem>(queryTimeoutConfigItem).associateBy { it.name }
}
