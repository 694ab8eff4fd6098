// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.storages.plugins

/**
 * The part of a plugin that works on one cube; kept in the cube's context under [key].
 */
abstract class CubeWorkspacePlugin(val context: CubeWorkspacePluginContext) {
    abstract val key: Any
}
