/*
 * Singleton factory: every call creates a separate DeleteVersionCommandExecutor from the supplied
 * HttpOlapServer and OlapAgency, keeping no state between calls.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.DeleteVersionCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceDeleteVersionClosure: Function2<HttpOlapServer, OlapAgency, DeleteVersionCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency): DeleteVersionCommandExecutor {
        return DeleteVersionCommandExecutor(p1, p2)
    }
}
