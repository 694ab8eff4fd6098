// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.storages.plugins

/**
 * A plugin of the server, found in [OlapWorkspacePluginContext.plugins] by its [key] (its class unless it says otherwise).
 */
abstract class OlapWorkspacePlugin(val context: OlapWorkspacePluginContext) {
    open val key: Any
        get() = this::class.java
}
