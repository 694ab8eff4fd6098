// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

/**
 * A function that plugins register through [OlapWorkspacePluginContext.registerFunctionExecutor].
 * [execute] gets the cube's context when the command names a cube.
 */
abstract class PluginFunctionExecutor {
    abstract val name: String
    abstract val description: String

    abstract fun execute(
        olapContext: OlapWorkspacePluginContext,
        cubeContext: CubeWorkspacePluginContext?,
        parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag

    abstract fun getFunctionInfo(): FunctionInfo
}
