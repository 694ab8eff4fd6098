package kd.bos.olap.server.executor

/**
 * it used for http command executor procession.
 */
interface IOlapExecutor<R> {
    public fun execute():R
}
