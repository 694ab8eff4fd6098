/*
 * Converts any exception that reaches the JAX-RS layer into an HTTP 500 JSON response carrying an
 * ExceptionInfo with the message and an empty list.
 */
package kd.bos.olap.server.security.exception

import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.dataSources.ExceptionInfo

import org.slf4j.LoggerFactory

@Provider
class WebExceptionMapperSupport : ExceptionMapper<Exception> {

    private val logger = LoggerFactory.getLogger(this.javaClass)

    override fun toResponse(ex: Exception): Response {
        var errorMsg = ex.message
        // Logs before the fallback, so the log keeps the real message, which may be null, together
        // with the stack trace.
        logger.error(errorMsg, ex)
        if (errorMsg.isNullOrEmpty()) {
            // With no message, the text is built from the exception class, so the later non-null
            // assertion holds.
            errorMsg = Res.ExceptionMapperSupportException_1.format(ex.javaClass);
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(ExceptionInfo(errorMsg!!, ArrayList()))
                .type(MediaType.APPLICATION_JSON).build()
    }
}
