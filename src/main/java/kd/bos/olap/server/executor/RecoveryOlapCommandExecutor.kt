package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.IOlapRequest
import kd.bos.olap.server.session.OlapAgency

class RecoveryOlapCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {

    private val backupFileDirPath: String

    init {
        val request: IOlapRequest = olapAgency.request
        backupFileDirPath = request.getProperty("backupFileDirPath")
    }

    @get:Override
    override val commandStr: String
        get() {
            val builder = StringBuilder()
            builder.append(
                "{\"type\":\"recoveryOlap.v1\",\"backupFileDirPath\":\""
            ).append(backupFileDirPath).append("\"}")
            return builder.toString()
        }

    @get:Override
    override val action: String
        get() = "olap:recovery"

    @get:Override
    override val isSupportedCancel: Boolean
        get() = true

    @Override
    protected override fun executeCore(): String {
        currentServer.olapServer.recoveryOlap(backupFileDirPath)
        return "true"
    }
}
