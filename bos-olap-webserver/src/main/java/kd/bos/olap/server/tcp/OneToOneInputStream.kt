/*
 * Passes ByteString chunks from a producer calling put to a reader using InputStream, through a
 * ring of 1024 slots. A null slot is free: put waits while the slot at putIndex is occupied, and
 * take waits while the slot at takeIndex is empty. Both sides wait in 10 ms steps on one
 * condition, which the other side signals when the indexes meet. After endPut, read returns -1
 * once the ring drains, and cancel makes a waiting take throw the given error.
 */
package kd.bos.olap.server.tcp

import com.google.protobuf.ByteString
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class OneToOneInputStream : InputStream() {
    companion object {
        private const val DEFAULT_PIPE_SIZE = 1024
    }

    private val buffer = arrayOfNulls<ByteString>(DEFAULT_PIPE_SIZE)
    @Volatile
    private var putIndex = 0
    @Volatile
    private var takeIndex = 0
    @Volatile
    private var endPut = false

    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    @Volatile
    private var _ex: Throwable? = null


    fun cancel(ex: Throwable) {
        _ex = ex
    }

    /**
     * 放入元素,当队列满时等待
     */
    fun put(item: ByteString) {
        // An occupied slot means the producer has wrapped around to a chunk the reader has not
        // taken yet.
        while (buffer[putIndex] != null) {
            lock.lock()
            try {
                condition.await(10, TimeUnit.MILLISECONDS)
            } finally {
                lock.unlock()
            }
        }

        buffer[putIndex] = item
        // Equal indexes mean the reader may be waiting on this very slot, so it is woken without
        // waiting out the 10 ms.
        if (putIndex == takeIndex) {
            lock.lock()
            try {
                condition.signal()
            } finally {
                lock.unlock()
            }
        }

        putIndex = nextIndex(putIndex)
    }

    fun endPut() {
        this.endPut = true
    }

    private fun canContinue() {
        _ex?.let { throw it }

    }

    /**
     * 取出元素,当流结束时返回null
     */
    private fun take(): ByteString? {
        var item = buffer[takeIndex]
        while (item == null) {
            // Checked only while the slot is empty, so a cancel error shows up when the reader
            // would otherwise wait.
            canContinue()
            // The stream ends only after endPut and while the current slot is still empty, so
            // chunks put before endPut are still read.
            if (endPut && buffer[takeIndex] == null)
                return null
            lock.lock()
            try {
                condition.await(10, TimeUnit.MILLISECONDS)
            } finally {
                lock.unlock()
            }
            item = buffer[takeIndex]
        }
        buffer[takeIndex] = null
        if (putIndex == takeIndex) {
            lock.lock()
            try {
                condition.signal()
            } finally {
                lock.unlock()
            }
        }

        takeIndex = nextIndex(takeIndex)

        return item
    }


    /**
     * Starts as an empty iterator, so the first read pulls a chunk.
     */
    private var _currentItem: ByteString.ByteIterator = ByteString.EMPTY.iterator()
    override fun read(): Int {
        var current = _currentItem
        // Loops past empty chunks, and returns -1 once take returns null.
        while (!current.hasNext()) {
            current = take()?.iterator() ?: return -1
            this._currentItem = current
        }

        // The InputStream contract reserves -1 for end of stream, so a data byte must come back in
        // the range 0..255.
        return current.nextByte().toIntNoNegative()
    }

    /**
     * Wraps index 1023 back to 0.
     */
    private fun nextIndex(current: Int): Int = if (current == DEFAULT_PIPE_SIZE - 1) 0 else current + 1
}
