// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.storages.plugins

import java.io.Closeable

/**
 * A plugin with one cube plugin per cube, made when first asked for. [isCubeRequired]: cube plugins are only
 * made for cubes that exist.
 */
abstract class OlapWorkspaceBasicPlugin<T : CubeWorkspacePlugin>(
    context: OlapWorkspacePluginContext,
    private val isCubeRequired: Boolean = false
) : OlapWorkspacePlugin(context), Closeable {

    /** the key of this plugin's cube plugins in their cube's context */
    abstract val cubePluginKey: Any

    protected abstract fun createCubePlugin(context: CubeWorkspacePluginContext): T

    /** the cube plugin of [cubeName], made if needed; null when the cube is required and does not exist */
    fun getOrCreateCubePlugin(cubeName: String): T? {
        if (isCubeRequired && !context.server.cubeExists(cubeName)) {
            return tryGetCubePluginWithoutLazyLoad(cubeName)
        }
        return cast(context.getCubeContext(cubeName).getOrAddPlugin(cubePluginKey) { createCubePlugin(context.getCubeContext(cubeName)) })
    }

    /** the cube plugin of [cubeName]; made only when the cube exists */
    fun tryGetCubePlugin(cubeName: String): T? =
        tryGetCubePluginWithoutLazyLoad(cubeName) ?: if (context.server.cubeExists(cubeName)) getOrCreateCubePlugin(cubeName) else null

    /** the cube plugin of [cubeName] if it was made already */
    fun tryGetCubePluginWithoutLazyLoad(cubeName: String): T? =
        context.tryGetCubeContext(cubeName)?.tryGetPlugin(cubePluginKey)?.let { cast(it) }

    /** takes the cube plugin of [cubeName] out (the caller closes it) */
    fun removeCubePlugin(cubeName: String): T? =
        context.tryGetCubeContext(cubeName)?.removePlugin(cubePluginKey)?.let { cast(it) }

    @Suppress("UNCHECKED_CAST")
    private fun cast(plugin: CubeWorkspacePlugin): T = plugin as T

    /** closes the cube plugins of every cube */
    override fun close() {
        for (cubeName in context.cubeContextNames()) {
            CubeWorkspacePluginContext.closePlugin(removeCubePlugin(cubeName))
        }
    }
}
