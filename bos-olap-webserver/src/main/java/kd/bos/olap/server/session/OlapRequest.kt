/*
 * Pairs a boxed command with its session and optional input and output streams.
 */
package kd.bos.olap.server.session

import java.io.InputStream
import java.io.OutputStream

class OlapRequest(
        val boxedCommand: BoxedCommand,
        val session: IOlapSession,
        val inputStream: InputStream? = null,
        val outputStream: OutputStream? = null)
