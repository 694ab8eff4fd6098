/*
 * Runs the OLAP protocol as a Netty TCP server on the given port. One boss thread accepts
 * connections, and a worker group of maxConnectSize event loops serves them, choosing loops
 * through OlapEventExecutorChooserFactory. The same released-executor queue goes to both the
 * connection limit handler and that chooser factory. Each channel's pipeline holds an optional
 * idle check, the connection limit, varint-length protobuf framing and coding, the exception
 * handler and OlapRequestHandle. start() does nothing while the server is running, and close()
 * shuts both groups down so that start() can run again.
 */
package kd.bos.olap.server.tcp

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelOption
import io.netty.channel.DefaultSelectStrategyFactory
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.protobuf.ProtobufDecoder
import io.netty.handler.codec.protobuf.ProtobufEncoder
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender
import io.netty.channel.ChannelInitializer
import io.netty.util.concurrent.EventExecutor
import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.channels.spi.SelectorProvider
import java.util.concurrent.ConcurrentLinkedQueue
import kd.bos.olap.server.HttpOlapServer

class OlapTcpServer(private val currentServer: HttpOlapServer,
                    private val port: Int,
                    private val maxConnectSize: Int,
                    private val readerIdleTime: Long)
    : Closeable {
    private var boss: NioEventLoopGroup? = null;
    private var work: NioEventLoopGroup? = null;

    fun start() {
        // A non-null boss means the server has already started, so repeated calls do not bind
        // again.
        if (boss != null) return

        try {
            val exceptionHandler = ExceptionHandler()

            boss = NioEventLoopGroup(1)
            val releasedExecutor = ConcurrentLinkedQueue<EventExecutor>()
            // Created once here and added to every channel's pipeline, so all connections share
            // this instance and its limit of maxConnectSize.
            val olapConnectionLimitHandle = OlapConnectionLimitHandle(releasedExecutor, maxConnectSize)

            // The null executor lets Netty create its default thread executor, and the custom
            // chooser factory decides which loop each new channel gets.
            work = NioEventLoopGroup(
                    maxConnectSize,
                    null,
                    OlapEventExecutorChooserFactory(releasedExecutor),
                    SelectorProvider.provider(),
                    DefaultSelectStrategyFactory.INSTANCE
            )
            val bootStrap = ServerBootstrap()

            bootStrap.group(boss, work)
                    .channel(NioServerSocketChannel::class.java)
                    .localAddress(InetSocketAddress(port))
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(object : ChannelInitializer<SocketChannel>() {
                        override fun initChannel(ch: SocketChannel?) {
                            val channel = requireNotNull(ch)
                            // A readerIdleTime of -1 or less disables idle checking; 0 still adds
                            // the handler.
                            if (readerIdleTime > -1) {
                                channel.pipeline().addLast("idleHandler", ServerIdleCheckHandler(readerIdleTime))
                            }
                            channel.pipeline().addLast(olapConnectionLimitHandle)
                            // Inbound data is split by its varint32 length prefix and then parsed
                            // as MessageInfo. Outbound handlers run in reverse order, so
                            // ProtobufEncoder serializes first and the prepender then adds the
                            // length.
                            channel.pipeline().addLast(ProtobufVarint32FrameDecoder())
                            channel.pipeline().addLast(ProtobufDecoder(
                                    RequestMessageInfo.MessageInfo.getDefaultInstance()))
                            channel.pipeline().addLast(ProtobufVarint32LengthFieldPrepender())
                            channel.pipeline().addLast(ProtobufEncoder())

                            channel.pipeline().addLast(exceptionHandler)
                            // Each channel gets a new handler because the handler keeps that
                            // connection's session manager in a field.
                            channel.pipeline().addLast(OlapRequestHandle(currentServer))
                        }
                    })

            // sync blocks only until the bind completes; the close future is not awaited, so start
            // returns once the port is bound.
            val future = bootStrap.bind().sync()
            future.channel().closeFuture()
        } catch (ex: Throwable) {
            // Any failure, bind errors included, is printed and both groups are shut down, which
            // leaves the server stopped and able to start again.
            ex.printStackTrace()
            close()
        }
    }

    override fun close() {
        // Each shutdown is awaited, so the boss group finishes stopping before the worker group
        // starts to stop.
        boss?.shutdownGracefully()?.sync()
        work?.shutdownGracefully()?.sync()
        boss = null
        work = null
    }
}
