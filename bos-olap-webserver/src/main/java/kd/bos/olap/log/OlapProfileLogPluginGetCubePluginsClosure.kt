/*
 * Flow-builder block that emits one IProfileReader per cube name in allCubes, in the set's
 * iteration order.
 */
package kd.bos.olap.log

import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.Paths

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits a profile reader for each cube, preferring an already loaded cube plugin.
 */
internal class OlapProfileLogPluginGetCubePluginsClosure(
    private val allCubes: Set<String>,
    private val continueToken: IContinueToken,
    private val plugin: OlapProfileLogPlugin
) : suspend FlowCollector<IProfileReader>.() -> Unit {
    override suspend fun invoke(collector: FlowCollector<IProfileReader>) {
        for (cubeName: String in allCubes) {
            // The token is checked for each cube; once it refuses, the remaining cubes are skipped
            // without emitting, though iteration continues.
            if (continueToken.canContinue()) {
                // The lookup avoids lazy loading, so a cube whose plugin is not loaded falls back
                // to a file-based reader.
                val cubePlugin = plugin.tryGetCubePluginWithoutLazyLoad(cubeName)
                if (cubePlugin != null) {
                    collector.emit(cubePlugin)
                } else {
                    val profileLogNameStrategy = plugin.profileLogNameStrategy
                    // The path is joined from the plugin root and the segments olaplogs, profile
                    // and cubeName.
                    val rootPath =
                        Paths.get(plugin.rootPath, "olaplogs", "profile", cubeName).toString()
                    val topProfileReader = TopProfileReader(cubeName, profileLogNameStrategy, rootPath)
                    collector.emit(topProfileReader)
                }
            }
        }

    }
}
