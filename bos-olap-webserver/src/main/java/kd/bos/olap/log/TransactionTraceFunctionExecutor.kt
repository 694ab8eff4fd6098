/*
 * For one cell and measure of a cube, reads redo-log trace entries up to a deadline time and adds
 * matching transaction-log details to each. execute checks the string parameters and asks the
 * OlapServer for an iterator of redo traces from an optional token, keeping at most limit entries.
 * It then looks up their transaction ids in the OlapTransactionLogPlugin. The result carries a
 * JSON history array, the storage name, and a next token that a caller sends back to get the
 * following page; an empty token means the page was not full.
 */
package kd.bos.olap.log

import com.fasterxml.jackson.databind.ObjectMapper
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.RedoTraceInfo
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class TransactionTraceFunctionExecutor(private val olapServer: OlapServer) : PluginFunctionExecutor() {
    override val name: String
        get() = "queryTransactionTraceInfo"

    override val description: String
        get() = Res.transactionTraceFunctionExecutorDescription

    /**
     * The parameter readers run in this order, so the first failing check decides which exception
     * the caller sees; a missing cube context fails before any parameter is read.
     */
    override fun execute(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val result = PropertyBag()
        val cubeName = cubeContext?.cubeName ?: throw Res.getNullPointerException(Res.cubeNameEmptyException)
        val token = getNextToken(parameters)
        val cellKey = getCellKey(parameters)
        val limit = getLimit(parameters)
        val deadlineTime = getDeadlineTime(parameters)
        val measureName = getMeasureName(parameters)
        val redoTraceIterableWrapper = olapServer.getRedoTraceInfo(cubeName, cellKey, measureName, token, deadlineTime)
        // take(limit) stops pulling from the iterator after limit entries, so one call reads at
        // most 1000 traces; with limit 0 the array is empty and the branch below returns early.
        val redoTraces = redoTraceIterableWrapper.iterator.take(limit).toTypedArray()
        result[result_currentStorage] = redoTraceIterableWrapper.storageName

        // 如果没有查询到日志, 直接返回
        if (redoTraces.isEmpty()) {
            result[result_history] = mapper.writeValueAsString(emptyArray<TransactionTraceInfo>())
            result[result_nextToken] = ""
            return result
        }

        // The transaction-log plugin must be registered here, because a null from tryGet makes
        // this non-null cast throw.
        val plugin = olapContext.plugins.tryGet(OlapTransactionLogPlugin.pluginKey) as OlapTransactionLogPlugin

        val history = getHistoryRecords(plugin, cubeName, redoTraces)

        result[result_history] = mapper.writeValueAsString(history)
        // A full page means more entries may follow, so the last trace's lsn becomes the token;
        // e.g. with limit 10, ten traces return that lsn, while seven traces return an empty
        // token.
        result[result_nextToken] = if (history.size < limit) "" else redoTraces.last().lsn.toString()
        return result
    }

    /**
     * Pairs each record with the redo trace at the same index, so readRecords must return one
     * entry per id, in the same order, with null where no record exists.
     */
    private fun getHistoryRecords(plugin: OlapTransactionLogPlugin, cubeName: String, redoTraces: Array<RedoTraceInfo>): List<TransactionTraceInfo> {
        // 查询事务日志信息
        val ids = redoTraces.map { it.transactionId }.toTypedArray()
        val records = plugin.readRecords(cubeName, ids)
        return records.mapIndexed { index, record ->
            if (record != null) {
                // 记录中没有time时, 使用redo日志中的时间
                val time = record.time?.let {
                    // The record time is epoch milliseconds, cut to whole seconds and formatted in
                    // the server's default zone; e.g. 1700000000123 becomes second 1700000000 and
                    // the 123 milliseconds are dropped.
                    Instant.ofEpochSecond(it / 1000).atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateFormat)
                } ?: redoTraces[index].time

                // A traceId of -1 means there is no trace, and it is written as null.
                val traceId = if (record.traceId == -1L) {
                    null
                } else {
                    record.traceId
                }
                TransactionTraceInfo(record.id, traceId, time, redoTraces[index].value)
            } else {
                // Without a record, the transaction id and time come from the redo trace itself.
                TransactionTraceInfo(redoTraces[index].transactionId, null, redoTraces[index].time, redoTraces[index].value)
            }
        }
    }

    private fun getCellKey(parameters: ImmutablePropertyBag): Map<String, String> {
        // The cast needs the parameter to be present as a string, and an empty string is rejected
        // as a missing cell key.
        val cellKey = parameters[param_cellKey] as String
        if (cellKey.isEmpty()) {
            throw Res.getNullPointerException(Res.TransactionTraceCellKeyNullException)
        }
        try {
            // Any parse failure is rethrown as the cell-key format error, and the original
            // exception is not kept.
            return JsonHelper.mapper.readValue(cellKey, HashMap<String, String>()::class.java) as Map<String, String>
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.TransactionTraceCellKeyFormatException)
        }
    }

    private fun getMeasureName(parameters: ImmutablePropertyBag): String {
        val measureName = parameters[param_measureName] as String
        if (measureName.isEmpty()) {
            throw Res.getNullPointerException(Res.TransactionTraceMeasureNameNullException)
        }
        return measureName
    }

    private fun getDeadlineTime(parameters: ImmutablePropertyBag): LocalDateTime {
        val deadlineTime = parameters[param_deadlineTime] as String
        if (deadlineTime.isEmpty()) {
            throw Res.getNullPointerException(Res.TransactionTraceDeadlineTimeNullException)
        }
        // The deadline must match yyyy-MM-dd HH:mm:ss exactly, so a value with a T separator or
        // without seconds raises the format error.
        return parseLocalDataTime(deadlineTime) ?: throw Res.getRuntimeException(Res.TransactionTraceDeadlineTimeFormatException)
    }

    private fun getLimit(parameters: ImmutablePropertyBag): Int {
        // A non-numeric value falls back to 10, while a number outside 0..1000 is rejected; e.g.
        // "abc" gives 10 and 1500 throws.
        val limit = (parameters[param_limit] as String).toIntOrNull() ?: 10
        if (limit !in 0..1000) {
            throw Res.getRuntimeException(Res.TransactionTraceLimitRangeException, limit, 0, 1000)
        }
        return limit
    }

    private fun getNextToken(parameters: ImmutablePropertyBag): Long? {
        // Any text that does not parse as a Long, including an empty string, gives null and is
        // passed on as no token.
        return (parameters[param_nextToken] as String).toLongOrNull()
    }

    private fun parseLocalDataTime(value: String): LocalDateTime? {
        return try {
            LocalDateTime.parse(value, dateFormat)
        } catch (e: DateTimeParseException) {
            null
        }
    }

    override fun getFunctionInfo(): FunctionInfo {
        // Describes the five inputs that execute reads and the three outputs it writes, with their
        // declared types.
        return FunctionInfo(name, description, false)
                .addParameter(FunctionInfo.ParameterItem(param_cellKey, Res.TransactionTraceParam_1, "string", true, false))
                .addParameter(FunctionInfo.ParameterItem(param_measureName, Res.TransactionTraceParam_5, "string", true, false))
                .addParameter(FunctionInfo.ParameterItem(param_nextToken, Res.TransactionTraceParam_2, "long", false, false))
                .addParameter(FunctionInfo.ParameterItem(param_deadlineTime, Res.TransactionTraceParam_3, "string", true, false))
                .addParameter(FunctionInfo.ParameterItem(param_limit, Res.TransactionTraceParam_4, "int", true, false))
                .addResult(FunctionInfo.ResultItem(result_history, null, "json"))
                .addResult(FunctionInfo.ResultItem(result_currentStorage, null, "string"))
                .addResult(FunctionInfo.ResultItem(result_nextToken, null, "string"))
    }

    companion object {
        private const val param_limit = "limit"
        private const val param_deadlineTime = "deadlineTime"
        private const val param_nextToken = "nextToken"
        private const val param_cellKey = "cellKey"
        private const val param_measureName = "measureName"

        private const val result_history = "history"
        /**
         * The result key has the same name as param_nextToken, so the returned value can be sent
         * back unchanged as the next request's token.
         */
        private const val result_nextToken = "nextToken"
        private const val result_currentStorage = "currentStorage"

        /**
         * The same pattern parses the deadline and formats record times, so both use one text
         * form.
         */
        private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val mapper = ObjectMapper()
    }
}
