/*
 * Stateless singleton whose invoke constructs a new FileTreeCommandExecutor from the
 * HttpOlapServer and OlapAgency it receives.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.FileTreeCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceGetFileTreeClosure : Function2<HttpOlapServer, OlapAgency, FileTreeCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = FileTreeCommandExecutor(p1, p2)
}
