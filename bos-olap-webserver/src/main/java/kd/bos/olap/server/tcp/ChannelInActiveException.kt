/*
 * Signals that a channel went inactive, naming its remote address.
 */
package kd.bos.olap.server.tcp

import java.net.SocketAddress

class ChannelInActiveException(remoteAddress: SocketAddress) : Exception("channel to remoteAddress($remoteAddress) is inActive.") {
}
