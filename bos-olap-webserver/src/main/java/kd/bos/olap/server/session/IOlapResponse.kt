/*
 * Response abstraction for setting named, possibly null, properties and writing body output.
 */
package kd.bos.olap.server.session

import java.io.OutputStream

interface IOlapResponse{
    fun setProperty(name: String, value: String?)
    val outputStream: OutputStream
}
