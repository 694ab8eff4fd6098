/*
 * Singleton function returning a fresh AutoBackupCommandExecutor for each call, constructed from
 * the supplied HttpOlapServer and OlapAgency in order.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.AutoBackupCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceRefreshAutoBackupClosure : Function2<HttpOlapServer, OlapAgency, AutoBackupCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency): AutoBackupCommandExecutor {
        return AutoBackupCommandExecutor(p1 , p2);
    }
}
