/*
 * Singleton function that pairs the given HttpOlapServer and OlapAgency into a new
 * SyncRecoveryFilesCommandExecutor per call, holding no state itself.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.SyncRecoveryFilesCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceGetRecoveryFilesByStartLsnClosure : Function2<HttpOlapServer, OlapAgency, SyncRecoveryFilesCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = SyncRecoveryFilesCommandExecutor(p1, p2)
}
