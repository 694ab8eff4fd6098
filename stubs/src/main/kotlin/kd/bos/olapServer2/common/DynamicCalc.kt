// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
@file:JvmName("DynamicCalc")
package kd.bos.olapServer2.common

@Volatile
private var _dynamicCalcEnabled = false

val dynamicCalcEnabled: Boolean
    get() = _dynamicCalcEnabled

fun setDynamicCalcEnabled(value: Boolean) {
    _dynamicCalcEnabled = value
}
