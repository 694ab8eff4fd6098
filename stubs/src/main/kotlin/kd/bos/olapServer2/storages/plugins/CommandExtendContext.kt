// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.storages.plugins

/** The extension properties (traceId, traceInfo, ...) of the current command, pushed into OlapContext. */
class CommandExtendContext(val extProperties: Map<String, String>)
