/*
 * Holds a crontab job's name, type and rule.
 */
package kd.bos.olap.schedule

open class CrontabJobItem(val jobName: String = "",
                          val type: CrontabJobType,
                          val rule: String) {
    /**
     * No-argument form defaults type to Increment, other fields empty.
     */
    constructor():this ("",CrontabJobType.Increment,"")
}
