/*
 * Supplies a factory that turns an HttpOlapServer and an OlapAgency into a
 * TransportFileCommandExecutor.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.TransportFileCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceTransportFileClosure : (HttpOlapServer, OlapAgency) -> TransportFileCommandExecutor {
    override fun invoke(server: HttpOlapServer, agency: OlapAgency): TransportFileCommandExecutor {
        // Each call builds a new executor, so none is cached or shared between calls.
        return TransportFileCommandExecutor(server, agency)
    }
}
