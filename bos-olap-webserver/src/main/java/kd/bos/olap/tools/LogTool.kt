/*
 * Builds and logs the info message only when info logging is enabled.
 */
package kd.bos.olap.tools

import org.slf4j.Logger

/**
 * 写日志的捷径(避免不必要的等号右边的运算开销)
 */
inline fun Logger.writeInfo(body: (Logger) -> String) {
    if (this.isInfoEnabled){
        this.info(body(this))
    }
}
