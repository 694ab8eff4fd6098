package kd.bos.olap.schedule

/**
 * Adds previous and next fire times as text to a job rule; the shorter constructors leave the
 * times empty.
 */
class CrontabJobRuleShow(jobName: String, type: CrontabJobType, rule: String, val preTime: String, val nextTime: String)
    : CrontabJobRule(jobName, type, rule) {
    constructor() : this("", CrontabJobType.Increment, "", "", "")

    constructor(jobName: String, backupType: CrontabJobType, rule: String) : this(jobName, backupType, rule, "", "")
}
