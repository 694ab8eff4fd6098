/*
 * Orders OlapConfigItem values alphabetically by their names through compareValues.
 */
package kd.bos.olap.common

import kd.bos.olapServer2.common.OlapConfigItem

class ConfigItemNameComparator : Comparator<OlapConfigItem> {
    override fun compare(a: OlapConfigItem, b: OlapConfigItem): Int = compareValues(a.name, b.name)
}
