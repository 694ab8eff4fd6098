/*
 * Wraps a list of backup rules, which is empty by default.
 */
package kd.bos.olap.schedule

class AutoBackupRuleList(val list: List<AutoBackupRule> = mutableListOf<AutoBackupRule>())
