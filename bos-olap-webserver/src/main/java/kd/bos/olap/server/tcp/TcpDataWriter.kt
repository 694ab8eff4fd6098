/*
 * Streams response bytes to a Netty channel as protobuf DATA messages. write fills a fixed-size
 * buffer, and safeWrite sends it when it is full or on flush. close sends what remains, then runs
 * afterClose and writes EOF. The properties map goes out once, in its own message, ahead of any
 * data.
 */
package kd.bos.olap.server.tcp

import com.google.protobuf.ByteString
import io.netty.channel.ChannelHandlerContext
import java.io.OutputStream
import kd.bos.olap.server.tcp.OlapRequestHandle.Companion.writeEOF

internal class TcpDataWriter(private val ctx: ChannelHandlerContext, private val properties: HashMap<String, String>, private val afterClose: () -> Unit, private val chunkLen: Int = 256 * 1024) : OutputStream() {
    /**
     * Allocated on the first write and reused for every chunk. Reuse works because
     * ByteString.copyFrom copies the bytes out before _index is reset.
     */
    private var _current: ByteArray? = null
    private var _index: Int = 0
    private var _isClose: Boolean = false
    private var _hasWriteProperty: Boolean = false

    override fun write(b: Int) {
        var buf = _current
        if(buf == null) {
            buf = ByteArray(chunkLen)
            _current = buf
            _index = 0
        }
        // A full buffer is sent only when the next byte arrives. With the default chunkLen of
        // 262144, writing 262145 bytes sends one chunk here and leaves 1 byte for flush or close.
        if(_index == chunkLen) {
            safeWrite()
            _index = 0
        }
        buf[_index++] = b.toByte()
    }

    override fun flush() {
        if(_index != 0) {
            safeWrite()
            _index = 0
        }
    }

    override fun close() {
        // The guard makes a second close send nothing and leaves afterClose run once.
        if(!_isClose) {
            super.close()
            flush()
            // the properties of an answer without data go out on their own
            if(!_hasWriteProperty) safeWrite()
            afterClose()
            ctx.writeEOF()
            _isClose = true
        }
    }

    private fun safeWrite() {
        // the response properties are sent once, ahead of the first data chunk
        if(!_hasWriteProperty) {
            if(properties.isNotEmpty()) {
                val message = RequestMessageInfo.MessageInfo.newBuilder().apply {
                    type = RequestMessageInfo.Type.DATA
                    properties.forEach { (k, v) ->
                        addExtProperties(RequestMessageInfo.Property.newBuilder().apply {
                            this.key = k
                            this.value = v
                        })
                    }
                }.build()
                ctx.safeWriteAndFlush(message)
            }
            _hasWriteProperty = true
        }
        // A properties-only send, such as close with no data written, adds no empty data message.
        if(_index == 0) return
        val message = RequestMessageInfo.MessageInfo.newBuilder().apply {
            type = RequestMessageInfo.Type.DATA
        }.setData(RequestMessageInfo.Data.newBuilder().apply {
            bytes = ByteString.copyFrom(_current, 0, _index)
        }.build()).build()
        ctx.safeWriteAndFlush(message)
    }
}
