/*
 * Lists the kinds of scheduled job: total, incremental and file cleanup.
 */
package kd.bos.olap.schedule

enum class CrontabJobType {
    Total,
    Increment,
    CleanFiles
}
