// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.storages.plugins

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory

/**
 * The context of one cube: its name, its own [collecting] event, and its cube plugins by key.
 */
class CubeWorkspacePluginContext internal constructor(
    val olapContext: OlapWorkspacePluginContext,
    val cubeName: String
) {
    val collecting = CollectingEvent()

    private val plugins = ConcurrentHashMap<Any, CubeWorkspacePlugin>()

    internal fun tryGetPlugin(key: Any): CubeWorkspacePlugin? = plugins[key]

    internal fun getOrAddPlugin(key: Any, create: () -> CubeWorkspacePlugin): CubeWorkspacePlugin =
        plugins.computeIfAbsent(key) { create() }

    internal fun removePlugin(key: Any): CubeWorkspacePlugin? = plugins.remove(key)

    internal fun closePlugins() {
        for (key in plugins.keys.toList()) {
            closePlugin(removePlugin(key))
        }
    }

    internal companion object {
        private val logger = LoggerFactory.getLogger(CubeWorkspacePluginContext::class.java)

        fun closePlugin(plugin: CubeWorkspacePlugin?) {
            try {
                (plugin as? Closeable)?.close()
            } catch (ex: Exception) {
                logger.error("failed to close cube plugin", ex)
            }
        }
    }
}
