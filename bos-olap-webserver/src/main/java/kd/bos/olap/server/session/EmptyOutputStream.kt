/*
 * Output stream singleton whose single-byte write always throws UnsupportedOperationException.
 */
package kd.bos.olap.server.session

import java.io.OutputStream

object EmptyOutputStream : OutputStream() {
    override fun write(b: Int) {
        throw UnsupportedOperationException()
    }
}
