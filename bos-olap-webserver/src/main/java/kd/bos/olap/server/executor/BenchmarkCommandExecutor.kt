/*
 * Runs the server's benchmark task for the calling session and stores that session's id in a
 * shared companion field while the task runs, so other code can read it. The command supports
 * cancellation.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class BenchmarkCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return "{\"type\":\"benchmark.v1\"}"
    }

    override fun getAction(): String {
        return "olap:benchmark"
    }

    override fun getCmdName(): String {
        return "HttpBenchmarkCommandExecutor"
    }

    override fun isSupportedCancel(): Boolean {
        return true
    }

    override fun executeCore(): String {
        try {
            runningBenchmark = olapAgency.session.id
            currentServer.olapServer.executeBenchmarkTask()
        } finally {
            runningBenchmark = -1
        }

        return "true"
    }


    companion object {
        // id of the session running the benchmark, -1 when none is running
        @Volatile
        var runningBenchmark: Long = -1
    }
}
