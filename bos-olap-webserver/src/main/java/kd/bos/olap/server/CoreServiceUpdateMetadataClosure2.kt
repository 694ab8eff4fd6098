/*
 * Factory object that builds a MetaCommandExecutor from a given HttpOlapServer and OlapAgency.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.MetaCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object CoreServiceUpdateMetadataClosure2 : Function2<HttpOlapServer, OlapAgency, MetaCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = MetaCommandExecutor(p1 , p2)
}
