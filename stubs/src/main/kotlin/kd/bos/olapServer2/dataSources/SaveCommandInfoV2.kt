// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

/**
 * The write command of an import. [disallowInvalidData]: a row naming an unknown member is refused; otherwise it is skipped.
 */
class SaveCommandInfoV2 : SaveCommandInfo() {
    var disallowDynamicData: Boolean = false
    var disallowInvalidData: Boolean = false

    override val type: String
        get() = "save.v2"

    fun addMeasures(names: Array<String>) {
        measures = measures + names
    }

    fun addDimensions(names: Array<String>) {
        dimensions = dimensions + names
    }
}
