/*
 * Turns any exception that escapes a JAX-RS resource into a 500 response with a JSON ExceptionInfo
 * body, logging it first.
 */
package kd.bos.olap.server.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.dataSources.ExceptionInfo

import org.slf4j.LoggerFactory

@Provider
class ExceptionMapperSupport: ExceptionMapper<Exception> {
    private val logger = LoggerFactory.getLogger(javaClass)

    override fun toResponse(ex: Exception): Response {
        val errorMsg = ex.message
        // When the message is null or empty, a resource template filled with the exception class
        // is used instead, so the log line is never blank.
        val resultMsg = if (errorMsg.isNullOrEmpty()) String.format(Res.ExceptionMapperSupportException_1, ex.javaClass) else errorMsg

        logger.error(resultMsg, ex)
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity(ExceptionInfo(ex)).type("application/json").build()
    }
}
