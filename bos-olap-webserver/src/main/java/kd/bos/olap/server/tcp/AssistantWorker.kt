package kd.bos.olap.server.tcp

import java.io.Closeable
import java.util.concurrent.Semaphore
import kd.bos.olapServer2.common.OlapContext
import kotlin.concurrent.thread

internal class AssistantWorker : Closeable {
  // Released by the worker thread once the submitted task has finished
  private val working = Semaphore(1)
  // Released by the caller to wake up the worker thread
  private val idle = Semaphore(1)

  @Volatile
  internal var _ex: Throwable? = null
  @Volatile
  private var _stop = false

  private val _thread: Thread
  private var _task: (() -> Unit)? = null

  val isDone get() = _task == null

  fun submit(block: () -> Unit) {
    require(_task == null)
    require(_ex == null)
    val context = OlapContext.getCurrentContext()
    // Run the block in a child of the caller's context and keep its failure for join/monitoring
    _task = {
      OlapContext.newContext(context) {
        try {
          block()
        } catch (ex: Throwable) {
          _ex = ex
        }
      }
    }
    working.acquire()
    idle.release()
  }

  fun monitoring() {
    _ex?.also {
      _ex = null
      throw it
    }
  }

  fun join() {
    working.acquire()
    working.release()

    _ex?.also {
      _ex = null
      throw it
    }
  }

  override fun close() {
    _stop = true
    idle.release()
  }

  init {
    idle.acquire()
    _thread = thread(start = true, isDaemon = false, block = {
      idle.acquire()
      while (!_stop) {
        _task?.invoke()
        _task = null
        working.release()
        idle.acquire()
      }
    }, name = "AssistantWorker of " + Thread.currentThread().name)
  }
}
