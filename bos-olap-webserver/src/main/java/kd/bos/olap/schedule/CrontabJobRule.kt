package kd.bos.olap.schedule

/**
 * Names a scheduled job with its kind and rule; no-argument form defaults to Increment.
 */
open class CrontabJobRule(val jobName: String = "", val type: CrontabJobType, val rule: String) {
    constructor() : this("", CrontabJobType.Increment, "")
}
