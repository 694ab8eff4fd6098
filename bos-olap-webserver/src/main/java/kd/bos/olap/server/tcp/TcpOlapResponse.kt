/*
 * Collects response properties in a map, then hands that map, the channel context and the close
 * callback to a TcpDataWriter created when outputStream is first read.
 */
package kd.bos.olap.server.tcp

import io.netty.channel.ChannelHandlerContext
import java.io.OutputStream
import kd.bos.olap.server.session.IOlapResponse

internal class TcpOlapResponse(private val ctx: ChannelHandlerContext, private val afterClose: () -> Unit) : IOlapResponse {
    private val properties = HashMap<String, String>()
    private var _outputStream: OutputStream? = null

    override fun setProperty(name: String, value: String?) {
        // A null value is stored as an empty string.
        properties[name] = value ?: ""
    }

    override val outputStream: OutputStream
        get() {
            // Every read after the first returns the same writer, so one writer serves the whole
            // response.
            return _outputStream ?: run {
                 TcpDataWriter(ctx, properties, afterClose)
                    .also { _outputStream = it }
            }
        }

}
