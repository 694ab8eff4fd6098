// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.function

/**
 * What a function takes and gives. [isOlapFunction]: it needs no cube. Some callers pass a fourth argument (false), which is not kept.
 */
class FunctionInfo(
    val name: String,
    val description: String,
    val isOlapFunction: Boolean,
    unused: Boolean = false
) {
    val parameters: MutableList<ParameterItem> = mutableListOf()
    val results: MutableList<ResultItem> = mutableListOf()

    fun addParameter(item: ParameterItem): FunctionInfo {
        parameters.add(item)
        return this
    }

    fun addResult(item: ResultItem): FunctionInfo {
        results.add(item)
        return this
    }

    /** [isArray]: the value is a JSON array of [type] */
    class ParameterItem(
        val name: String,
        val description: String,
        val type: String,
        val isRequired: Boolean = false,
        val isArray: Boolean = false
    )

    class ResultItem(val name: String, val description: String?, val type: String)
}
