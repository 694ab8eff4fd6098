package kd.bos.olap.common

import kd.bos.olapServer2.common.OlapConfigItem

class WebOlapConfigItemCollectionGetConfigItemsFunctionExecutorExecuteInlinedSortedByClosure<T>: Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as OlapConfigItem).name, (b as OlapConfigItem).name)
}
