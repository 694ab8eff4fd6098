/*
 * Stateless singleton function returning a new CloseBackupCommandExecutor built from its
 * HttpOlapServer and OlapAgency arguments, in that order.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.CloseBackupCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceCloseAutoBackupClosure: Function2<HttpOlapServer, OlapAgency, CloseBackupCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency): CloseBackupCommandExecutor {
        return CloseBackupCommandExecutor(p1, p2)
    }
}
