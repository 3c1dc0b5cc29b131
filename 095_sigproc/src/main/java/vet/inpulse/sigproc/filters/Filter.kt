/*
 * Common contract for stateful filters: filterData keeps state between calls, and filt and
 * filtFilt process array ranges.
 */
package vet.inpulse.sigproc.filters

interface Filter {

    var activated: Boolean

    fun filterData(newData: Float): Float

    fun filt(src: FloatArray, srcOffset: Int, dest: FloatArray, destOffset: Int, length: Int)

    fun filtFilt(src: FloatArray, srcOffset: Int, dest: FloatArray, destOffset: Int, length: Int)

    /**
     * Reset the filter buffer to 0s
     */
    fun reset()
}
