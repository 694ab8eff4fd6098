package kd.bos.olap.tools

import java.io.IOException
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap
import kd.bos.olapServer2.server.OlapSession

object Res {
    private val _bundles: ConcurrentHashMap<Locale, ResourceBundle> = ConcurrentHashMap<Locale, ResourceBundle>()
    val currentBundle: ResourceBundle
        get() {
            val locale: Locale = OlapSession.getCurrentLocale()
            return getResourceBundle(locale)
        }

    private fun getResourceBundle(locale: Locale): ResourceBundle {
        val bundle: ResourceBundle = _bundles.getOrPut(locale) {
            var resourceBundle: ResourceBundle
            resourceBundle = try {
                ResourceBundle.getBundle("webException", locale)
            } catch (e: MissingResourceException) {
                // fall back to the Chinese bundle
                ResourceBundle.getBundle("webException", Locale.CHINESE)
            } catch (e: Exception) {
                throw Exception("获取资源发生错误:$e")
            }
            resourceBundle
        }
        return bundle
    }

    fun stringFormat(key: String, vararg args: Any?): String {
        val locale = currentBundle.locale
        return String.format(locale, key, *args)
    }

    fun getRuntimeException(key: String, vararg args: Any?): RuntimeException {
        val locale = currentBundle.locale
        val str: String = String.format(locale, key, *args)
        return RuntimeException(str)
    }

    fun getNullPointerException(key: String, vararg args: Any?): RuntimeException {
        val locale = currentBundle.locale
        val str: String = String.format(locale, key, *args)
        return NullPointerException(str)
    }

    fun getIOException(key: String, vararg args: Any?): IOException {
        val locale = currentBundle.locale
        val str: String = String.format(locale, key, *args)
        return IOException(str)
    }

    val abstractHttpCommandExecutor_1
        get() = currentBundle.getString("AbstractHttpCommandExecutor_1")
    val accountServiceException_1
        get() = currentBundle.getString("AccountServiceException_1")
    val accountServiceException_2
        get() = currentBundle.getString("AccountServiceException_2")
    val accountServiceException_3
        get() = currentBundle.getString("AccountServiceException_3")
    val accountServiceException_4
        get() = currentBundle.getString("AccountServiceException_4")
    val accountServiceException_5
        get() = currentBundle.getString("AccountServiceException_5")
    val accountServiceException_6
        get() = currentBundle.getString("AccountServiceException_6")
    val accountServiceException_7
        get() = currentBundle.getString("AccountServiceException_7")
    val accountServiceException_8
        get() = currentBundle.getString("AccountServiceException_8")
    val fileToolException_1
        get() = currentBundle.getString("FileToolException_1")
    val fileToolException_2
        get() = currentBundle.getString("FileToolException_2")
    val fileToolException_3
        get() = currentBundle.getString("FileToolException_3")
    val fileToolException_4
        get() = currentBundle.getString("FileToolException_4")
    val httpOlapSessionException_1
        get() = currentBundle.getString("HttpOlapSessionException_1")
    val httpCommandExecutorException_1
        get() = currentBundle.getString("HttpCommandExecutorException_1")
    val httpCommandExecutorException_2
        get() = currentBundle.getString("HttpCommandExecutorException_2")
    val httpCommandExecutorException_3
        get() = currentBundle.getString("HttpCommandExecutorException_3")
    val httpCommandExecutorException_4
        get() = currentBundle.getString("HttpCommandExecutorException_4")
    val httpCommandExecutorException_5
        get() = currentBundle.getString("HttpCommandExecutorException_5")
    val httpCommandExecutorException_6
        get() = currentBundle.getString("HttpCommandExecutorException_6")
    val httpCommandExecutorException_7
        get() = currentBundle.getString("HttpCommandExecutorException_7")
    val httpCommandExecutorException_8
        get() = currentBundle.getString("HttpCommandExecutorException_8")
    val httpCommandExecutorException_9
        get() = currentBundle.getString("HttpCommandExecutorException_9")
    val httpDownloadCommandExecutorException_1
        get() = currentBundle.getString("HttpDownloadCommandExecutorException_1")
    val httpDeleteVersionCommandExecutorException_1
        get() = currentBundle.getString("HttpDeleteVersionCommandExecutorException_1")
    val httpUpgradeServerCommandExecutorException_1
        get() = currentBundle.getString("HttpUpgradeServerCommandExecutorException_1")
    val httpUpgradeServerCommandExecutorException_2
        get() = currentBundle.getString("HttpUpgradeServerCommandExecutorException_2")
    val httpUpgradeServerCommandExecutorException_3
        get() = currentBundle.getString("HttpUpgradeServerCommandExecutorException_3")
    val httpUpgradeServerCommandExecutorException_4
        get() = currentBundle.getString("HttpUpgradeServerCommandExecutorException_4")
    val httpUpgradeServerCommandExecutorException_5
        get() = currentBundle.getString("HttpUpgradeServerCommandExecutorException_5")
    val fileDownloaderException_1
        get() = currentBundle.getString("FileDownloaderException_1")
    val fileDownloaderException_2
        get() = currentBundle.getString("FileDownloaderException_2")
    val fileDownloaderException_3
        get() = currentBundle.getString("FileDownloaderException_3")
    val httpRecoveryCommandExecutorException_1
        get() = currentBundle.getString("HttpRecoveryCommandExecutorException_1")
    val httpRecoveryCommandExecutorException_2
        get() = currentBundle.getString("HttpRecoveryCommandExecutorException_2")
    val olapWebServerMainException_1
        get() = currentBundle.getString("OlapWebServerMainException_1")

    // shares the OlapWebServerMainException_1 text
    val olapTransactionLogPluginException_1
        get() = currentBundle.getString("OlapWebServerMainException_1")
    val zipToolException_1
        get() = currentBundle.getString("ZipToolException_1")
    val zipToolException_2
        get() = currentBundle.getString("ZipToolException_2")
    val zipToolException_3
        get() = currentBundle.getString("ZipToolException_3")
    val dBManageServerException_1
        get() = currentBundle.getString("DBManageServerException_1")
    val olapTrace_1
        get() = currentBundle.getString("OlapTrace_1")
    val cubeName
        get() = currentBundle.getString("CubeName")
    val thread
        get() = currentBundle.getString("Thread")
    val commandType
        get() = currentBundle.getString("CommandType")
    val commandId
        get() = currentBundle.getString("CommandId")
    val traceId
        get() = currentBundle.getString("TraceId")
    val shiroHelperException_1
        get() = currentBundle.getString("ShiroHelperException_1")
    val shiroHelperException_2
        get() = currentBundle.getString("ShiroHelperException_2")
    val shiroHelperException_3
        get() = currentBundle.getString("ShiroHelperException_3")
    val shiroHelperException_4
        get() = currentBundle.getString("ShiroHelperException_4")
    val shiroHelperException_5
        get() = currentBundle.getString("ShiroHelperException_5")
    val retryLimitCacheException_1
        get() = currentBundle.getString("RetryLimitCacheException_1")
    val tokenBuilderException_1
        get() = currentBundle.getString("TokenBuilderException_1")
    val olapAuthSecurityManagerException_1
        get() = currentBundle.getString("OlapAuthSecurityManagerException_1")
    val olapAuthSecurityManagerException_2
        get() = currentBundle.getString("OlapAuthSecurityManagerException_2")
    val olapAuthSecurityManagerException_3
        get() = currentBundle.getString("OlapAuthSecurityManagerException_3")
    val webAccountServiceException_1
        get() = currentBundle.getString("WebAccountServiceException_1")
    val webAccountServiceException_2
        get() = currentBundle.getString("WebAccountServiceException_2")
    val exceptionMapperSupportException_1
        get() = currentBundle.getString("ExceptionMapperSupportException_1")
    val httpCommandExecutorException_10
        get() = currentBundle.getString("HttpCommandExecutorException_10")
    val getConfigItemsFunctionExecutor_description
        get() = currentBundle.getString("GetConfigItemsFunctionExecutor_description")
    val setConfigItemFunctionExecutor_description
        get() = currentBundle.getString("SetConfigItemFunctionExecutor_description")
    val olapRequestHandleException_1
        get() = currentBundle.getString("OlapRequestHandleException_1")
    val olapRequestHandleException_2
        get() = currentBundle.getString("OlapRequestHandleException_2")
    val tcpSessionManagerException_1
        get() = currentBundle.getString("TcpSessionManagerException_1")
    val transactionCommandFunctionExecutorDescription
        get() = currentBundle.getString("TransactionCommandFunctionExecutorDescription")
    val transactionCommandIdsFormatException
        get() = currentBundle.getString("TransactionCommandIdsFormatException")
    val transactionCommandIdsParam_1
        get() = currentBundle.getString("TransactionCommandIdsParam_1")
    val transactionCommandIdsNullException
        get() = currentBundle.getString("TransactionCommandIdsNullException")

    // resolved once, with the locale current when the object is initialized
    private val CubeNameEmptyException = currentBundle.getString("CubeNameEmptyException")
    val cubeNameEmptyException
        get() = CubeNameEmptyException
    private val TransactionTraceFunctionExecutorDescription = currentBundle
        .getString("TransactionTraceFunctionExecutorDescription")
    val transactionTraceFunctionExecutorDescription
        get() = TransactionTraceFunctionExecutorDescription
    val transactionTraceCellKeyNullException
        get() = currentBundle.getString("TransactionTraceCellKeyNullException")
    val transactionTraceCellKeyFormatException
        get() = currentBundle.getString("TransactionTraceCellKeyFormatException")
    val transactionTraceDeadlineTimeNullException
        get() = currentBundle.getString("TransactionTraceDeadlineTimeNullException")
    val transactionTraceDeadlineTimeFormatException
        get() = currentBundle.getString("TransactionTraceDeadlineTimeFormatException")
    val transactionTraceLimitRangeException
        get() = currentBundle.getString("TransactionTraceLimitRangeException")
    val transactionTraceParam_1
        get() = currentBundle.getString("TransactionTraceParam_1")
    val transactionTraceParam_2
        get() = currentBundle.getString("TransactionTraceParam_2")
    val transactionTraceParam_3
        get() = currentBundle.getString("TransactionTraceParam_3")
    val transactionTraceParam_4
        get() = currentBundle.getString("TransactionTraceParam_4")
    val transactionTraceParam_5
        get() = currentBundle.getString("TransactionTraceParam_5")
    val olapTransactionLogPluginException_2
        get() = currentBundle.getString("OlapTransactionLogPluginException_2")
    val transactionTraceMeasureNameNullException
        get() = currentBundle.getString("TransactionTraceMeasureNameNullException")
}
