// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.storages.plugins

import java.util.concurrent.ConcurrentHashMap
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.server.OlapServer

/**
 * What the server gives its plugins: the plugin list, the [collecting] timer event, the function registry
 * and one [CubeWorkspacePluginContext] per cube that plugins work on.
 */
class OlapWorkspacePluginContext internal constructor(internal val server: OlapServer) {
    val plugins: OlapWorkspacePlugins = OlapWorkspacePlugins(this)

    val collecting = CollectingEvent()

    internal val functionExecutors = ConcurrentHashMap<String, PluginFunctionExecutor>()

    private val cubeContexts = ConcurrentHashMap<String, CubeWorkspacePluginContext>()

    fun registerFunctionExecutor(executor: PluginFunctionExecutor) {
        functionExecutors[executor.name] = executor
    }

    internal fun getCubeContext(cubeName: String): CubeWorkspacePluginContext =
        cubeContexts.computeIfAbsent(cubeName) { CubeWorkspacePluginContext(this, it) }

    internal fun tryGetCubeContext(cubeName: String): CubeWorkspacePluginContext? = cubeContexts[cubeName]

    internal fun cubeContextNames(): List<String> = cubeContexts.keys.toList()

    /** a cube was dropped: its context goes, its plugins are closed */
    internal fun removeCubeContext(cubeName: String) {
        cubeContexts.remove(cubeName)?.closePlugins()
    }

    internal fun raiseCollecting() {
        collecting.raise(this)
        for (cubeContext in cubeContexts.values) {
            cubeContext.collecting.raise(cubeContext)
        }
    }
}
