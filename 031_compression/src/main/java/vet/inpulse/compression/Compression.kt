/*
 * One codec step consumes part of the input slice, fills part of the output slice, stores both
 * counts at index zero of the arrays, and reports whether the stream has finished.
 */
package vet.inpulse.compression

interface Compression {

    fun process(
        input: ByteArray,
        inputOffset: Int,
        inputLength: Int,
        inputConsumed: IntArray,
        output: ByteArray,
        outputOffset: Int,
        outputLength: Int,
        outputConsumed: IntArray,
        end: Boolean = false
    ): Boolean

    fun close()
}
