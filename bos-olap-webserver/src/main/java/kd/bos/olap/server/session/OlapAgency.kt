/*
 * Immutable holder bundling a cube name, optional command info, session, request and response.
 */
package kd.bos.olap.server.session

import kd.bos.olapServer2.dataSources.CommandInfo

class OlapAgency(
        val cubeName: String,
        val commandInfo: CommandInfo?,
        val session: IOlapSession,
        val request: IOlapRequest,
        val response: IOlapResponse)
