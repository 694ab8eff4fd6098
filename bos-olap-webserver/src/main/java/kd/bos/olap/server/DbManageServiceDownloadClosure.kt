/*
 * Stateless singleton whose invoke constructs a new DownloadCommandExecutor from the
 * HttpOlapServer and OlapAgency it receives.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.DownloadCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceDownloadClosure : Function2<HttpOlapServer, OlapAgency, DownloadCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = DownloadCommandExecutor(p1 , p2)
}
