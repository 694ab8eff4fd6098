package kd.bos.olap.server.http

import java.io.InputStream

import javax.servlet.http.HttpServletRequest

import kd.bos.olap.server.session.IOlapRequest

open class HttpOlapRequest(private val req: HttpServletRequest) : IOlapRequest {

    // Extracts the cubeName from the request headers
    val cubeName: String
        get() = getProperty("cubeName")

    // Get the property from the request headers
    override fun getProperty(name: String, default: String): String {
        val value = req.getHeader(name)
        return value?.takeIf { it.isNotEmpty() } ?: default
    }

    // Return the input stream from the request
    override val inputStream: InputStream get() = req.inputStream
}
