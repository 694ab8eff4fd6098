/*
 * Writes one comma-separated line of a command's statistics to a Writer: the begin state, trace
 * id, current thread name, command type and hash code, then every other statistic in the iteration
 * order of ctx. Numbers are written in hex.
 */
package kd.bos.olap.log

import java.io.Writer

import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.ICommandStatistics

internal class OlapProfileLogPluginWriteClosure(
    private val ctx: ICommandStatistics,
    private val traceId: Long?,
    private val commandType: String,
    private val hashCode: String
) : (Writer) -> Unit {
    override fun invoke(writer: Writer) {
        val begin = ctx.getState(CommandStatisticsItem.StandardCommandStatisticsItems.begin)
        // The begin value is hex, so 255 becomes "ff".
        writer.write(begin.toString(16))
        writer.write(",")
        // A null trace id still writes an empty field, so later columns keep their positions.
        writer.write(traceId?.toString(16) ?: "")
        writer.write(",")
        writer.write(Thread.currentThread().name)
        writer.write(",")
        writer.write(commandType)
        writer.write(",")
        writer.write(hashCode)
        for ((key, value) in ctx) {
            if (key != CommandStatisticsItem.StandardCommandStatisticsItems.begin) {
                // The comma comes before the sign check, so a negative value still takes up a
                // column.
                writer.write(",")
                val num = value.toLong()
                // 负值只留空位
                if (num >= 0) {
                    writer.write(num.toString(16))
                }
            }
        }
    }
}
