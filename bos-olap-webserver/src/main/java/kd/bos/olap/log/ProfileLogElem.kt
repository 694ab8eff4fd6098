/*
 * Pairs a command log message with its matching profile log message under one id.
 */
package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.LogMessage

class ProfileLogElem(val id: Long, val commandMsg:LogMessage, val profileMsg:LogMessage)
