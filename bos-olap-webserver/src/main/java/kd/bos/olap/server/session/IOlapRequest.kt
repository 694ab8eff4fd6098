/*
 * Request abstraction offering named properties with a default and a body input stream.
 */
package kd.bos.olap.server.session

import java.io.InputStream

interface IOlapRequest {
    fun getProperty(name: String, defaultValue: String = ""): String
    val inputStream: InputStream
}
