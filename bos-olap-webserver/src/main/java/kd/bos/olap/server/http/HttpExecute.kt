/*
 * Runs one OLAP command over HTTP: it wraps the servlet request and response, opens a session,
 * logs in with settings read from request headers, builds an executor through the supplied factory
 * and returns its string result. Any failure becomes an error body whose format depends on the
 * client version. The session is logged out and closed after both success and failure.
 */
package kd.bos.olap.server.http

import com.fasterxml.jackson.databind.ObjectMapper

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.HttpOlapSession
import kd.bos.olap.server.executor.IOlapExecutor
import kd.bos.olap.server.session.IOlapRequest
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.server.session.OlapSession
import kd.bos.olap.server.session.SessionInfo
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ExceptionInfo

/**
 * Servlet entry point that only wraps the raw objects before delegating to the overload below.
 */
fun httpExecute(
    commandInfo: CommandInfo?,
    request: HttpServletRequest,
    response: HttpServletResponse,
    currentServer: HttpOlapServer,
    executorCreator: (HttpOlapServer, OlapAgency) -> IOlapExecutor<String>
): String {
    val olapRequest = HttpOlapRequest(request)
    val olapResponse = HttpOlapResponse(response)
    return httpExecute(commandInfo, olapRequest, olapResponse, currentServer, executorCreator)
}

fun httpExecute(
    commandInfo: CommandInfo?,
    olapRequest: HttpOlapRequest,
    olapResponse: HttpOlapResponse,
    currentServer: HttpOlapServer,
    executorCreator: (HttpOlapServer, OlapAgency) -> IOlapExecutor<String>
): String {
    val olapSession = OlapSession(currentServer, true)
    val olapAgency = OlapAgency(olapRequest.cubeName, commandInfo, olapSession, olapRequest, olapResponse)
    // Read before the try block so the catch block can use the client version when choosing the
    // error format.
    val sessionInfo = getSessionInfo(olapRequest)

    try {
        olapSession.login(sessionInfo)
        val executor = executorCreator(currentServer, olapAgency)
        return executor.execute()  // Execute the command
    } catch (ex: Throwable) {
        return getErrorMessage(olapResponse.response, ex, sessionInfo.clientVersion) // Error handling
    } finally {
        // Runs even when login or the executor factory throws.
        olapSession.logout()
        olapSession.close()
    }
}

private fun getSessionInfo(request: IOlapRequest): SessionInfo = SessionInfo.create(
    request.getProperty("Accept-Language"),
    request.getProperty("ClientVersion"),
    request.getProperty("Authorization"),
    request.getProperty("Accept-Encoding"),
    request.getProperty("extProperties")
)

/**
 * Version 1 clients get plain text with status 200. Other clients get JSON with status 500, unless
 * their version equals HttpOlapSession.authVersion, in which case the exception is rethrown.
 * Whenever a body is written, the result is an empty string.
 */
private fun getErrorMessage(response: HttpServletResponse, ex: Throwable, clientVersion: Version): String {
    if (clientVersion.majorVersion == 1) {
        val errorMsg = getOldExceptionString(ex)
        response.setResponse(200, "text/plain", errorMsg)
    } else {
        val errorMsg = getExceptionString(ex)
        if (clientVersion == HttpOlapSession.authVersion) {
            throw ex
        } else {
            response.setResponse(500, "application/json", errorMsg)
        }
    }
    return ""
}

private fun HttpServletResponse.setResponse(status: Int, contentType: String, errorMsg: String) {
    // A committed 500 goes through sendError. Otherwise the status, content type and UTF-8
    // encoding are set, and the message is written as one line.
    if (this.isCommitted && status == 500) {
        this.sendError(status)
    } else {
        this.status = status
        this.contentType = contentType
        this.setCharacterEncoding("UTF-8")
        this.outputStream.println(errorMsg)
        this.outputStream.flush()
    }
}

private fun getOldExceptionString(e: Throwable): String {
    // The trace is capped at five frames; for example, a trace with 3 frames yields the message
    // line followed by 3 frame lines.
    var rtnLine = 5
    val sb = StringBuffer()
    val lineSeparator = System.lineSeparator()

    sb.append("status is error: ").append(e.message).append(lineSeparator)

    val stackTraceElements = e.stackTrace
    if (stackTraceElements.size < rtnLine) {
        rtnLine = stackTraceElements.size
    }

    for (i in 0 until rtnLine) {
        sb.append(stackTraceElements[i].toString()).append(lineSeparator)
    }

    return sb.toString()
}

private fun getExceptionString(e: Throwable): String {
    // Serialized through the shared JsonHelper mapper.
    val exInfo = ExceptionInfo(e)
    val mapper: ObjectMapper = JsonHelper.mapper
    return mapper.writeValueAsString(exInfo)
}
