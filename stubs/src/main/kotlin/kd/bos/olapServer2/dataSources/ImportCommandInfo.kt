// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

class ImportCommandInfo : CommandInfo() {
    override val type: String
        get() = "import"
}
