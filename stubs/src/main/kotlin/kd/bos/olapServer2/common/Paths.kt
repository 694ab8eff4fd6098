// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.common

import java.nio.file.Path

object Paths {
    @JvmStatic
    fun get(first: String, vararg more: String): Path = java.nio.file.Paths.get(first, *more)
}
