/*
 * Rejects Jersey requests whose optional MinServerVersion header names a version newer than the
 * running server, by throwing a runtime exception from the filter; requests without the header, or
 * not of type ContainerRequest, pass unchecked.
 */
package kd.bos.olap.server

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Version
import org.glassfish.jersey.server.ContainerRequest

class ServerVersionRequestFilter : ContainerRequestFilter {
    override fun filter(requestContext: ContainerRequestContext?) {
        if (requestContext is ContainerRequest) {
            val reqMinServerVersion = requestContext.getHeaderString("MinServerVersion")
            if (reqMinServerVersion != null) {
                checkServerVersion(reqMinServerVersion)
            }
        }
    }

    private fun checkServerVersion(reqMinServerVersion: String) {
        val requiredVersion = Version.createVersion(reqMinServerVersion)
        val currentVersion = Version.getCurrentVersion()
                ?: throw Res.getRuntimeException(Res.HttpCommandExecutorException_9)
        // Only a strictly greater required version fails, so a header of 2.0 against server 2.0
        // passes.
        if (requiredVersion > currentVersion)
            throw Res.getRuntimeException(Res.HttpCommandExecutorException_8, currentVersion, reqMinServerVersion)
    }
}
