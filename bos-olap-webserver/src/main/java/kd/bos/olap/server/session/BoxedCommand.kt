/*
 * Carries a cube name, an optional command and a property map that is read by key and cast to the
 * caller's type.
 */
package kd.bos.olap.server.session

import kd.bos.olapServer2.dataSources.CommandInfo

/**
 * 盒装命令
 */
class BoxedCommand(
        val cubeName: String,
        val commandInfo: CommandInfo?,
        val extProperties: Map<String, Any>? = null) {

    @Suppress("UNCHECKED_CAST")
    fun <T> getProperty(key: String, defaultValue: T): T {
        // An absent key or a null value gives the default, and if the default is null as well, it
        // throws.
        return extProperties?.get(key)?.let { it as T } ?: defaultValue ?: throw RuntimeException()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getProperty(key: String): T {
        return extProperties?.get(key)?.let { it as T } ?: throw RuntimeException()
    }
}
