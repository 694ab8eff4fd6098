/*
 * Runs submitted tasks on one dedicated non-daemon thread that carries the creating thread's
 * OlapContext. The constructor takes the single semaphore permit, so the thread blocks until
 * work() stores a task and releases that permit, and it blocks again after each run. The worker
 * counts as idle only once the task calls endWork, which join() polls for every millisecond.
 */
package kd.bos.olap.server.tcp

import java.io.Closeable
import java.util.concurrent.Semaphore
import kd.bos.olapServer2.common.OlapContext
import kotlin.concurrent.thread

class AssistantWorker2 : Closeable {
  internal val _isIdle = Semaphore(1)
  @Volatile
  private var _task: ((() -> Unit) -> Unit)? = null
  @Volatile
  private var _catchBlock: ((Throwable, () -> Unit) -> Unit)? = null
  private val _thread: Thread
  private var _stop = false
  private fun endWork() {
    _task = null
    _catchBlock = null
  }

  val isIdle
    get() = _task == null

  fun work(action: ((() -> Unit) -> Unit), catchBlock: ((Throwable, () -> Unit) -> Unit)) {
    require(!_stop)
    require(_task == null)
    require(_catchBlock == null)
    _task = action
    _catchBlock = catchBlock
    _isIdle.release()
  }

  fun join() {
    while (!isIdle) {
      Thread.sleep(1)
    }
  }

  override fun close() {
    if (!_stop) {
      join()
      _stop = true
      // Gives back the permit the worker thread waits on, so it rechecks _stop and leaves its
      // loop.
      _isIdle.release()
    }
  }

  init {
    val context = OlapContext.getCurrentContext()
    _isIdle.acquire()
    // The task itself is responsible for calling endWork to mark the worker idle again
    _thread = thread(start = true, isDaemon = false, name = "AssistantWorker of " + Thread.currentThread().name) {
      _isIdle.acquire()
      OlapContext.newContext(context) {
        while (!_stop) {
          try {
            _task?.invoke(::endWork)
          } catch (ex: Throwable) {
            _catchBlock?.invoke(ex, ::endWork)
          }
          _isIdle.acquire()
        }
      }
    }
  }
}
