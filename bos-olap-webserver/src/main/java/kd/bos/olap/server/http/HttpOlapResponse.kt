package kd.bos.olap.server.http

import java.io.OutputStream

import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.session.IOlapResponse

class HttpOlapResponse(val response: HttpServletResponse) : IOlapResponse {

    // Set the property in the response headers
    override fun setProperty(name: String, value: String?) {
        if (value != null) {
            response.setHeader(name, value)
        }
    }

    // Return the output stream from the response
    override val outputStream: OutputStream get() = response.outputStream
}
