/*
 * Streams a query result into the HTTP response body, compressed with the encoding negotiated for
 * the caller. getOutputStreamZipMode reads the agent Version and the AcceptEncodingContext from
 * OlapContext. executeCore sets Content-Encoding from that result, wraps the response stream, and
 * lets the server write the result into it. It then finishes the compressor so all compressed data
 * reaches the response. The transaction type combines the read-only and write flags. Timeouts are
 * supported only when dynamic calculation applies.
 */
package kd.bos.olap.server.executor

import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.HttpOlapSession
import kd.bos.olap.server.session.AcceptEncodingContext
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

import net.jpountz.lz4.LZ4BlockOutputStream

class QueryCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {

    private var _cmdStr: String? = null

    override val command: SelectCommandInfo
        get() = super.command as SelectCommandInfo

    /**
     * A timeout applies only if dynamic calculation is enabled globally and this command does not
     * exclude dynamic-calc results.
     */
    override val isSupportedTimeout: Boolean
        get() = dynamicCalcEnabled && !command.excludeDynamicCalcResult

    override fun isSupportedCancel(): Boolean = true

    override fun isSupportSandbox(): Boolean = true

    override fun isSupportProfile(): Boolean = true

    /**
     * Bitwise OR of the two flag codes, so the transaction carries both the read-only and the
     * write flag.
     */
    override val transactionType: Int
        get() = TransactionTypes.ReadOnlyTransaction.code or TransactionTypes.WriteTransaction.code

    override fun getCommandStr(): String = _cmdStr ?: this.command.toString().also { _cmdStr = it }

    override fun getAction(): String = "cube:query"

    override fun getCmdName(): String = "HttpQueryCommandExecutor"

    override fun executeCore(): String {
        val zipMode: AcceptEncodingContext = getOutputStreamZipMode()
        if (zipMode === AcceptEncodingContext.NULL) {
            // The header is set before the response stream is taken and written. For NULL the
            // property is set to null, so no compression is advertised.
            this.olapAgency.response.setProperty("Content-Encoding", null)
        } else {
            this.olapAgency.response
                .setProperty("Content-Encoding", zipMode.code)
        }
        val outputStream: OutputStream = this.olapAgency.response.outputStream
        val outputStreamZip: OutputStream = when (zipMode) {
            AcceptEncodingContext.LZ4 -> LZ4BlockOutputStream(outputStream)
            AcceptEncodingContext.GZIP -> GZIPOutputStream(outputStream)
            AcceptEncodingContext.DEFLATE -> DeflaterOutputStream(outputStream)
            AcceptEncodingContext.NULL -> outputStream
        }
        server.queryStream(
            command, this.session,
            outputStreamZip
        )
        // finish() flushes the remaining compressed data and trailer without closing the response
        // stream. Without it the client would receive a truncated compressed body. The
        // uncompressed case needs nothing.
        when (zipMode) {
            AcceptEncodingContext.LZ4 -> (outputStreamZip as LZ4BlockOutputStream).finish()
            AcceptEncodingContext.GZIP -> (outputStreamZip as GZIPOutputStream).finish()
            AcceptEncodingContext.DEFLATE -> (outputStreamZip as DeflaterOutputStream).finish()
            else -> {}
        }

        // Returns an empty string because the result has already been written to the response
        // stream.
        return ""
    }

    private fun getOutputStreamZipMode(): AcceptEncodingContext {
        // Throws NullPointerException if no Version is in the context. Agents older than 2.1 get
        // uncompressed output, except the version equal to HttpOlapSession.oneVersion, which may
        // still be compressed.
        val agentVersion: Version = OlapContext.tryGetContext(Version::class.java)!!
        if (agentVersion < enableCompressionVersion && agentVersion != HttpOlapSession.oneVersion) {
            return AcceptEncodingContext.NULL
        }
        val cont: AcceptEncodingContext? =
            OlapContext.tryGetContext(AcceptEncodingContext::class.java)
        // No encoding context means the output is sent uncompressed.
        return if (cont != null) cont else AcceptEncodingContext.NULL //表示无压缩
    }

    companion object {
        private val enableCompressionVersion: Version = Version.createVersion("2.1")
    }
}
