package kd.bos.olap.schedule

/**
 * Holds a list of job rules, which is empty by default.
 */
class CrontabJobRuleList(val list: List<CrontabJobRule> = ArrayList())
