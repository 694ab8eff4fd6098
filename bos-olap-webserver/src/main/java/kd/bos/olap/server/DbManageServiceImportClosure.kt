/*
 * Stateless singleton producing a new ImportCommandExecutor from the HttpOlapServer and OlapAgency
 * passed to each invoke.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.ImportCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceImportClosure : Function2<HttpOlapServer, OlapAgency, ImportCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = ImportCommandExecutor(p1 , p2)
}
