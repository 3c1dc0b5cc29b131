package vet.inpulse.krafiks

import kotlinx.atomicfu.atomic

/**
 * Ring buffer of floats; cursor is the next write index and the oldest data starts there once the
 * buffer has wrapped.
 */
class CircularFloatArray(initialSize: Int, val growable: Boolean, val growthFactor: Int) {
    val persistentHandle: Int

    init {
        // Each instance gets a distinct handle from a shared atomic counter.
        persistentHandle = nextHandle++
    }

    private var _storage: FloatArray = FloatArray(initialSize)
    var totalData = 0

    var cursor: Int = 0
    var maxSize: Int = initialSize
        set(value) {
            // Storage only grows; shrinking maxSize keeps the larger array.
            if (value > _storage.size) {
                resizeStorage(value)
            }
            if (cursor > value) cursor = 0
            // Growing keeps only the unwrapped part up to cursor; shrinking caps validData at the
            // new size.
            validData = if (value > this.maxSize) cursor else value.coerceAtMost(validData)
            field = value
        }
    var validData: Int = 0

    val storage: FloatArray
        get() = _storage

    private fun resizeStorage(requestedSize: Int) {
        if (growable) {
            var newSize = _storage.size
            // With growable, size is multiplied until it fits; e.g. 100 with factor 2 for 300
            // gives 400.
            while (newSize < requestedSize) {
                newSize = (newSize * growthFactor).let { if (it > newSize) it else requestedSize }
            }
            val newStorage = FloatArray(newSize)
            _storage.copyInto(newStorage)
            _storage = newStorage
        } else {
            val newStorage = FloatArray(requestedSize)
            _storage.copyInto(newStorage)
            _storage = newStorage
        }
    }

    fun data(accessor: BufferAccessor) {
        // When wrapped, oldest data is cursor..maxSize and newest is 0..cursor; the accessor reads
        // both ranges.
        val secondLength = if (validData > cursor) maxSize - cursor else 0
        accessor.accessData(_storage, 0, cursor, cursor, secondLength)
    }

    fun addData(data: FloatArray, offset: Int = 0, length: Int = data.size) {
        val maxAddEnd = this.maxSize - this.cursor
        val addStart = length - maxAddEnd // how many indices past the end (if any) we should jump back to the start and continue

        // When the input exceeds capacity only its last maxSize values are kept, at index 0.
        val willOverwriteWholeStorage = length > this.maxSize

        if (willOverwriteWholeStorage) {
            // only the last maxSize values fit into the storage
            data.copyInto(this._storage, 0, offset + length - this.maxSize, offset + length)
            this.cursor = 0
            this.validData = this.maxSize
            return
        }

        // Does the data run past the end (and thus wrap around), or stop before it
        if (addStart > 0) {
            // add from the first part of the copy data from the offset to the end of the array, with the cursor as the offset on our array
            data.copyInto(this._storage, this.cursor, offset, offset + maxAddEnd)
            // add the last part of the copy data as the first part of our array
            data.copyInto(this._storage, 0, offset + maxAddEnd, offset + length)
        } else {
            // add the data from the offset to the length with the cursor as the offset on our array
            data.copyInto(this._storage, this.cursor, offset, offset + length)
        }

        // Wraps the cursor; e.g. maxSize 10, cursor 8, length 5 gives cursor 3.
        this.cursor = (this.cursor + length) % this.maxSize
        this.validData = (this.validData + length).coerceAtMost(this.maxSize)

        // Counts every value ever added, unlike validData which is capped at maxSize.
        this.totalData += length
    }

    fun addData(value: Float) {
        this._storage[this.cursor] = value
        this.cursor = (this.cursor + 1) % this.maxSize
        this.validData = (this.validData + 1).coerceAtMost(this.maxSize)

        this.totalData += 1
    }


    fun setData(data: FloatArray, offset: Int = 0, length: Int = data.size) {
        // Setting maxSize first grows storage so the copy below fits.
        this.maxSize = length
        data.copyInto(this._storage, startIndex = offset, endIndex = offset + length)
        this.cursor = 0
        this.validData = length
        this.totalData = length
    }

    fun reset() {
        this.cursor = 0
        this.validData = 0
        this.totalData = 0
    }

    fun interface BufferAccessor {
        fun accessData(data: FloatArray, firstOffset: Int, firstLength: Int, secondOffset: Int, secondLength: Int)
    }

    companion object {
        private var nextHandle by atomic(0)
    }
}
