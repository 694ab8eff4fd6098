/*
 * Supplies localized text for the web server's messages and exceptions by loading the
 * "webException" resource bundle for the locale that OlapSession reports for the current caller.
 * Bundles are cached per locale in a concurrent map, so only the first use of each locale pays for
 * loading. Almost every text property resolves the bundle again on each read, so the same property
 * can return different languages to different sessions. The format helpers take the bundle only
 * for its locale and apply it to String.format on the pattern passed in.
 */
package kd.bos.olap.tools

import java.io.IOException
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap
import kd.bos.olapServer2.server.OlapSession

object Res {
    /**
     * One bundle per requested locale, kept for the life of the process; a locale whose bundle is
     * missing caches the Chinese fallback under its own key. It must stay declared before the
     * eagerly initialized properties further down, or their initializers would reach a map that is
     * still null.
     */
    private val _bundles: ConcurrentHashMap<Locale, ResourceBundle> = ConcurrentHashMap<Locale, ResourceBundle>()
    /**
     * Recomputed on every read: the locale comes from the session at call time, so a cached value
     * is never tied to one user.
     */
    val currentBundle: ResourceBundle
        get() {
            val locale: Locale = OlapSession.getCurrentLocale()
            return getResourceBundle(locale)
        }

    /**
     * A second lookup for the same locale returns the cached bundle without touching
     * ResourceBundle again.
     */
    private fun getResourceBundle(locale: Locale): ResourceBundle {
        // Because the map is a ConcurrentMap, getOrPut may run the loader twice when two threads
        // race on a new locale, but only the first stored bundle is kept and returned to both.
        return _bundles.getOrPut(locale) {
            try {
                // getBundle already walks its own candidate chain (for example de_CH, then de,
                // then the default locale and the base name), so the catch below runs only when
                // that whole chain fails.
                ResourceBundle.getBundle("webException", locale)
            } catch (e: MissingResourceException) {
                // fall back to the Chinese bundle
                ResourceBundle.getBundle("webException", Locale.CHINESE)
            } catch (e: Exception) {
                // Any other failure is rethrown as a plain Exception whose message embeds the
                // original exception's text. A MissingResourceException raised by the Chinese
                // fallback itself is not caught here and propagates to the caller.
                throw Exception("获取资源发生错误:$e")
            }
        }
    }

    /**
     * The key argument is itself used as the format pattern and is not looked up in the bundle, so
     * callers pass already resolved text. Only the bundle's locale is applied, which affects
     * number and date rendering: with an English bundle, stringFormat("%,d", 1234567) gives
     * "1,234,567".
     */
    fun stringFormat(key: String, vararg args: Any?): String {
        val locale = currentBundle.locale
        return String.format(locale, key, *args)
    }

    /**
     * Builds the message the same way as stringFormat and returns the exception without throwing
     * it, so callers write throw Res.getRuntimeException(...).
     */
    fun getRuntimeException(key: String, vararg args: Any?): RuntimeException {
        val locale = currentBundle.locale
        val str: String = String.format(locale, key, *args)
        return RuntimeException(str)
    }

    /**
     * Declared as RuntimeException but the instance is a NullPointerException, so a catch block
     * for NullPointerException still matches it.
     */
    fun getNullPointerException(key: String, vararg args: Any?): RuntimeException {
        val locale = currentBundle.locale
        val str: String = String.format(locale, key, *args)
        return NullPointerException(str)
    }

    /**
     * Same formatting path; the result is a checked IOException for callers that propagate I/O
     * errors.
     */
    fun getIOException(key: String, vararg args: Any?): IOException {
        val locale = currentBundle.locale
        val str: String = String.format(locale, key, *args)
        return IOException(str)
    }

    /**
     * The property name's casing differs from the bundle key in several entries; the quoted string
     * is what is looked up. A key missing from the resolved bundle makes getString throw
     * MissingResourceException on every read.
     */
    val abstractHttpCommandExecutor_1
        get() = currentBundle.getString("AbstractHttpCommandExecutor_1")
    val AccountServiceException_1
        get() = currentBundle.getString("AccountServiceException_1")
    val AccountServiceException_2
        get() = currentBundle.getString("AccountServiceException_2")
    val AccountServiceException_3
        get() = currentBundle.getString("AccountServiceException_3")
    val AccountServiceException_4
        get() = currentBundle.getString("AccountServiceException_4")
    val AccountServiceException_5
        get() = currentBundle.getString("AccountServiceException_5")
    val AccountServiceException_6
        get() = currentBundle.getString("AccountServiceException_6")
    val AccountServiceException_7
        get() = currentBundle.getString("AccountServiceException_7")
    val AccountServiceException_8
        get() = currentBundle.getString("AccountServiceException_8")
    val fileToolException_1
        get() = currentBundle.getString("FileToolException_1")
    val fileToolException_2
        get() = currentBundle.getString("FileToolException_2")
    val FileToolException_3
        get() = currentBundle.getString("FileToolException_3")
    val FileToolException_4
        get() = currentBundle.getString("FileToolException_4")
    val httpOlapSessionException_1
        get() = currentBundle.getString("HttpOlapSessionException_1")
    val HttpCommandExecutorException_1
        get() = currentBundle.getString("HttpCommandExecutorException_1")
    val HttpCommandExecutorException_2
        get() = currentBundle.getString("HttpCommandExecutorException_2")
    val httpCommandExecutorException_3
        get() = currentBundle.getString("HttpCommandExecutorException_3")
    val HttpCommandExecutorException_4
        get() = currentBundle.getString("HttpCommandExecutorException_4")
    val HttpCommandExecutorException_5
        get() = currentBundle.getString("HttpCommandExecutorException_5")
    val httpCommandExecutorException_6
        get() = currentBundle.getString("HttpCommandExecutorException_6")
    val httpCommandExecutorException_7
        get() = currentBundle.getString("HttpCommandExecutorException_7")
    val HttpCommandExecutorException_8
        get() = currentBundle.getString("HttpCommandExecutorException_8")
    val HttpCommandExecutorException_9
        get() = currentBundle.getString("HttpCommandExecutorException_9")
    val httpDownloadCommandExecutorException_1
        get() = currentBundle.getString("HttpDownloadCommandExecutorException_1")
    val HttpDeleteVersionCommandExecutorException_1
        get() = currentBundle.getString("HttpDeleteVersionCommandExecutorException_1")
    val HttpUpgradeServerCommandExecutorException_1
        get() = currentBundle.getString("HttpUpgradeServerCommandExecutorException_1")
    val HttpUpgradeServerCommandExecutorException_2
        get() = currentBundle.getString("HttpUpgradeServerCommandExecutorException_2")
    val HttpUpgradeServerCommandExecutorException_3
        get() = currentBundle.getString("HttpUpgradeServerCommandExecutorException_3")
    val HttpUpgradeServerCommandExecutorException_4
        get() = currentBundle.getString("HttpUpgradeServerCommandExecutorException_4")
    val HttpUpgradeServerCommandExecutorException_5
        get() = currentBundle.getString("HttpUpgradeServerCommandExecutorException_5")
    val fileDownloaderException_1
        get() = currentBundle.getString("FileDownloaderException_1")
    val fileDownloaderException_2
        get() = currentBundle.getString("FileDownloaderException_2")
    val fileDownloaderException_3
        get() = currentBundle.getString("FileDownloaderException_3")
    val HttpRecoveryCommandExecutorException_1
        get() = currentBundle.getString("HttpRecoveryCommandExecutorException_1")
    val HttpRecoveryCommandExecutorException_2
        get() = currentBundle.getString("HttpRecoveryCommandExecutorException_2")
    val olapWebServerMainException_1
        get() = currentBundle.getString("OlapWebServerMainException_1")

    // shares the OlapWebServerMainException_1 text
    val OlapTransactionLogPluginException_1
        get() = currentBundle.getString("OlapWebServerMainException_1")
    val zipToolException_1
        get() = currentBundle.getString("ZipToolException_1")
    val zipToolException_2
        get() = currentBundle.getString("ZipToolException_2")
    val zipToolException_3
        get() = currentBundle.getString("ZipToolException_3")
    val DBManageServerException_1
        get() = currentBundle.getString("DBManageServerException_1")
    val olapTrace_1
        get() = currentBundle.getString("OlapTrace_1")
    /**
     * These entries read short keys from the same bundle, again resolved against the current
     * session's locale on each access.
     */
    val CubeName
        get() = currentBundle.getString("CubeName")
    val Thread
        get() = currentBundle.getString("Thread")
    val CommandType
        get() = currentBundle.getString("CommandType")
    val CommandId
        get() = currentBundle.getString("CommandId")
    val TraceId
        get() = currentBundle.getString("TraceId")
    val ShiroHelperException_1
        get() = currentBundle.getString("ShiroHelperException_1")
    val ShiroHelperException_2
        get() = currentBundle.getString("ShiroHelperException_2")
    val ShiroHelperException_3
        get() = currentBundle.getString("ShiroHelperException_3")
    val ShiroHelperException_4
        get() = currentBundle.getString("ShiroHelperException_4")
    val ShiroHelperException_5
        get() = currentBundle.getString("ShiroHelperException_5")
    val RetryLimitCacheException_1
        get() = currentBundle.getString("RetryLimitCacheException_1")
    val TokenBuilderException_1
        get() = currentBundle.getString("TokenBuilderException_1")
    val OlapAuthSecurityManagerException_1
        get() = currentBundle.getString("OlapAuthSecurityManagerException_1")
    val olapAuthSecurityManagerException_2
        get() = currentBundle.getString("OlapAuthSecurityManagerException_2")
    val olapAuthSecurityManagerException_3
        get() = currentBundle.getString("OlapAuthSecurityManagerException_3")
    val WebAccountServiceException_1
        get() = currentBundle.getString("WebAccountServiceException_1")
    val webAccountServiceException_2
        get() = currentBundle.getString("WebAccountServiceException_2")
    val ExceptionMapperSupportException_1
        get() = currentBundle.getString("ExceptionMapperSupportException_1")
    val HttpCommandExecutorException_10
        get() = currentBundle.getString("HttpCommandExecutorException_10")
    /**
     * Description texts are fetched like the messages above; nothing is cached beyond the bundle
     * itself.
     */
    val GetConfigItemsFunctionExecutor_description
        get() = currentBundle.getString("GetConfigItemsFunctionExecutor_description")
    val SetConfigItemFunctionExecutor_description
        get() = currentBundle.getString("SetConfigItemFunctionExecutor_description")
    val olapRequestHandleException_1
        get() = currentBundle.getString("OlapRequestHandleException_1")
    val OlapRequestHandleException_2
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
    /**
     * Unlike its neighbours, this getter returns the string captured at object initialization, so
     * later sessions with another locale still see the first session's language.
     */
    val cubeNameEmptyException
        get() = CubeNameEmptyException
    /**
     * Evaluated during object initialization, so the first access to Res from any thread needs
     * OlapSession to supply a locale; a failure here surfaces as an initialization error of the
     * whole object.
     */
    private val TransactionTraceFunctionExecutorDescription = currentBundle
        .getString("TransactionTraceFunctionExecutorDescription")
    /**
     * Returns the eagerly captured text from the field above, with the same fixed language as
     * cubeNameEmptyException.
     */
    val transactionTraceFunctionExecutorDescription
        get() = TransactionTraceFunctionExecutorDescription
    /**
     * From here on, the transaction trace texts are looked up lazily again and follow the caller's
     * locale.
     */
    val TransactionTraceCellKeyNullException
        get() = currentBundle.getString("TransactionTraceCellKeyNullException")
    val TransactionTraceCellKeyFormatException
        get() = currentBundle.getString("TransactionTraceCellKeyFormatException")
    val TransactionTraceDeadlineTimeNullException
        get() = currentBundle.getString("TransactionTraceDeadlineTimeNullException")
    val TransactionTraceDeadlineTimeFormatException
        get() = currentBundle.getString("TransactionTraceDeadlineTimeFormatException")
    val TransactionTraceLimitRangeException
        get() = currentBundle.getString("TransactionTraceLimitRangeException")
    val TransactionTraceParam_1
        get() = currentBundle.getString("TransactionTraceParam_1")
    val TransactionTraceParam_2
        get() = currentBundle.getString("TransactionTraceParam_2")
    val TransactionTraceParam_3
        get() = currentBundle.getString("TransactionTraceParam_3")
    val TransactionTraceParam_4
        get() = currentBundle.getString("TransactionTraceParam_4")
    val TransactionTraceParam_5
        get() = currentBundle.getString("TransactionTraceParam_5")
    val OlapTransactionLogPluginException_2
        get() = currentBundle.getString("OlapTransactionLogPluginException_2")
    /**
     * Read on each access like the others; an absent key throws when the property is read, not
     * when the object is initialized.
     */
    val TransactionTraceMeasureNameNullException
        get() = currentBundle.getString("TransactionTraceMeasureNameNullException")
}
