package kd.bos.olap.server.session

import kd.bos.olap.server.executor.AbstractCommandExecutor

class TcpCommandAdapter {
    fun getCommandExecutor(request: OlapRequest): Iterator<AbstractCommandExecutor> {
        throw NotImplementedError()
    }
}
