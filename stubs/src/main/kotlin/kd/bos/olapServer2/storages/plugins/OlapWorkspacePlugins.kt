// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.storages.plugins

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.LoggerFactory

/**
 * The server's plugins, in the order they were added; found again by their key.
 */
class OlapWorkspacePlugins internal constructor(val context: OlapWorkspacePluginContext) {
    private val items = CopyOnWriteArrayList<OlapWorkspacePlugin>()

    fun add(plugin: OlapWorkspacePlugin) {
        items.add(plugin)
    }

    fun tryGet(key: Any): OlapWorkspacePlugin? = items.firstOrNull { it.key == key }

    /** closes the plugins, last added first */
    internal fun close() {
        for (plugin in items.reversed()) {
            try {
                (plugin as? Closeable)?.close()
            } catch (ex: Exception) {
                logger.error("failed to close plugin ${plugin.key}", ex)
            }
        }
        items.clear()
    }

    private companion object {
        private val logger = LoggerFactory.getLogger(OlapWorkspacePlugins::class.java)
    }
}
