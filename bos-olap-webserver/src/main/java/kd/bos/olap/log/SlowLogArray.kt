/*
 * Keeps up to top distinct commands with the largest execTime. add fills the array from its last
 * slot backwards. Once the array is full, add turns it into a min-heap, so index 0 holds the
 * fastest kept entry and its time becomes the admission threshold. A newcomer either replaces that
 * root or, when equalsCommand matches a kept entry, raises that entry's time. getTopArray
 * heap-sorts a copy to return entries slowest first.
 */
package kd.bos.olap.log

class SlowLogArray(private val top: Int) {
    private var _count = 0
    /**
     * Stays -1 until the array is full, so every non-negative time passes the check in add before
     * then; afterwards it mirrors the heap root's execTime.
     */
    private var _minExecTime = -1L
    private var _lastCommand = SlowLogElem()
    private var _messages = Array(top) { SlowLogElem() }

    fun clear(){
        _count = 0
        _minExecTime = -1L
        _lastCommand = SlowLogElem()
        _messages = Array(top) { SlowLogElem() }
    }

    fun getTopArray(): Array<SlowLogElem> {
        synchronized(this){
            if(_count == 0){
                return emptyArray()
            }
            // Sorting a clone leaves the live heap in _messages intact; heap-sorting with a
            // min-heap moves the smallest time to the tail on each pass, so heap [A5,B9,D7]
            // becomes [B9,D7,A5], slowest first.
            val arr = _messages.clone()
            changeMinHeap(arr)
            for(i in arr.size-1 downTo 1){
                val temp = arr[0]
                arr[0]= arr[i]
                arr[i]=temp
                minHeap(arr, i, 0)
            }
            return arr.filter { t->t.isNotEmptyMsg() }.toTypedArray()
        }
    }

    fun add(elem: SlowLogElem): Boolean{
        // Equal times are rejected too, so a tie with the current minimum never displaces it.
        if(_minExecTime >= elem.execTime){
            return false
        }
        // _lastCommand is the very object stored in _messages, so updating it in place changes a
        // heap entry and the heap must be rebuilt.
        return if(_count == _messages.size && elem.equalsCommand(_lastCommand)){
            if(elem.execTime > _lastCommand.execTime){
                _lastCommand.execTime = elem.execTime
                _lastCommand.profileLogData = elem.profileLogData
                changeMinHeap(_messages)
                _minExecTime = _messages[0].execTime
                true
            }else{
                false
            }
        }else{
            val sameElem = _messages.firstOrNull{item->elem.equalsCommand(item)}
            if(sameElem == null){
                if(_count < _messages.size){
                    // Fills from the end: with top 3 the first add goes to index 2 and the third
                    // to index 0, after which the array is heapified.
                    _messages[_messages.size - _count - 1] = elem
                    _count++
                    if(_count == _messages.size){
                        changeMinHeap(_messages)
                        _minExecTime = _messages[0].execTime
                        _lastCommand = elem
                    }
                }else{
                    // When the array is full, the new element overwrites the root, which holds the
                    // smallest kept time, and the heap is rebuilt; times [2,9,5] plus a new 7
                    // become [5,9,7] and the threshold rises to 5.
                    _messages[0] = elem
                    changeMinHeap(_messages)
                    _minExecTime = _messages[0].execTime
                    _lastCommand = elem
                }
                return true
            }

            // A match only ever raises the kept time; the heap is rebuilt only when the array is
            // full, since before that it is not yet a heap.
            if(elem.execTime > sameElem.execTime){
                sameElem.execTime = elem.execTime
                sameElem.profileLogData = elem.profileLogData
                if(_count == _messages.size){
                    changeMinHeap(_messages)
                    _minExecTime = _messages[0].execTime
                    _lastCommand = sameElem
                }
                return true
            }else{
                if(_count == _messages.size){
                    _lastCommand = sameElem
                }
                return false
            }
        }
    }

    /**
     * 小顶堆
     **/
    private fun changeMinHeap(arr: Array<SlowLogElem>) {
        val len = arr.size
        for (i in (len - 1) / 2 downTo 0) {
            minHeap(arr, len, i)
        }
    }

    /**
     * Sifts the element at i down within the first len slots, swapping it with its smaller child
     * until neither child is smaller; getTopArray passes a shrinking len so the sorted tail stays
     * untouched.
     */
    private fun minHeap(arr: Array<SlowLogElem>, len: Int, i: Int) {
        val leftNode = 2 * i + 1 // 左子节点
        val rightNode = leftNode + 1 // 右子节点
        var minIndex = i
        if (leftNode < len) {
            if(arr[leftNode].execTime < arr[minIndex].execTime){
                minIndex = leftNode
            }
        }
        if (rightNode < len) {
            if(arr[rightNode].execTime < arr[minIndex].execTime){
                minIndex = rightNode
            }
        }

        if (minIndex != i) {
            val temp = arr[minIndex]
            arr[minIndex]= arr[i]
            arr[i] = temp
            minHeap(arr, len, minIndex)
        }
    }
}
