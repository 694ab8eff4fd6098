/*
 * Writes the top slow-SQL profile entries within a time window to the response. Request properties
 * give the count top, and either an explicit date range or a number of recent hours.
 * execSlowSqlParam turns these into start and end times. An empty cubeName reads the server-wide
 * profile; otherwise that cube's profile is read. The command reports itself as cancellable and
 * timeout-aware.
 */
package kd.bos.olap.server.executor

import java.time.LocalDateTime
import java.time.LocalTime

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.backup.sequenceLog.SeqLogNameStrategy

/**
 * 执行读取dump出的slowSql相关命令的执行
 */
class TopProfileCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {


    override fun getCommandStr(): String = "{\"type\":\"topProfile.v1\"}"

    override fun getAction(): String = "olap:top"

    override fun getCmdName(): String = "HttpTopProfileCommandExecutor"


    override fun isSupportedCancel(): Boolean {
        return true
    }

    override val isSupportedTimeout: Boolean
        get() = true

    override fun executeCore(): String {
        val request = olapAgency.request
        val top = request.getProperty("top", "0").toInt()
        val start = request.getProperty("startTime")
        val end = request.getProperty("endTime")
        val hours = request.getProperty("hours", "0").toInt()

        val (startTime, endTime) = execSlowSqlParam(start, end, hours)
        val outputStream = olapAgency.response.outputStream

        if (this.cubeName.isEmpty()) {
            currentServer.olapProfile.readOlapTopProfile(top, startTime, endTime, outputStream)
        } else {
            currentServer.olapProfile.readTopProfile(this.cubeName, top, startTime, endTime, outputStream)
        }

        // The result travels through the output stream, so the returned string is empty.
        return ""
    }

    companion object {
        /**
         * hours为0时按日期范围取起止时间，否则取最近hours小时
         */
        fun execSlowSqlParam(startTime: String, endTime: String, hours: Int): Pair<LocalDateTime, LocalDateTime> {
            val realStartTime: LocalDateTime
            val realEndTime: LocalDateTime
            // With hours 0 the range spans whole days, from 00:00 of the start date to the last
            // nanosecond of the end date. With hours 3 at 10:00 it runs from 07:00 to 10:00.
            if (hours == 0) {
                realStartTime = LocalDateTime.of(SeqLogNameStrategy.parseLocalDate(startTime), LocalTime.MIN)
                realEndTime = LocalDateTime.of(SeqLogNameStrategy.parseLocalDate(endTime), LocalTime.MAX)
            } else {
                realEndTime = LocalDateTime.now()
                realStartTime = realEndTime.minusHours(hours.toLong())
            }

            return Pair(realStartTime, realEndTime)
        }
    }
}
