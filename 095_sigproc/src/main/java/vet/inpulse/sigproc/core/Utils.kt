/*
 * Helpers for copying a checked float range and finding the index of the extreme value.
 */
package vet.inpulse.sigproc.core

/**
 * Copies src[offset, offset+n) into dest from index 0 when src_len covers it; otherwise returns
 * false.
 */
fun float_array_cpy(
    src         : FloatArray,
    dest        : FloatArray,
    src_len     : Int,
    offset      : Int,
    n           : Int
) : Boolean =
        (src_len >= (offset + n)).also { can_copy ->
            if (can_copy) src.copyInto(dest, startIndex = offset, endIndex = offset + n)
        }

fun FloatArray.indexOfMaxOrNull(): Int? {
    if (isEmpty()) return null

    var maxIndex = 0

    for(i in 0 until size) {
        // The strict comparison keeps the first index on ties, so [3,5,5] gives 1.
        if(this[i] > this[maxIndex]) maxIndex = i
    }

    return maxIndex
}

fun FloatArray.indexOfMinOrNull(): Int? {
    if (isEmpty()) return null

    var minIndex = 0

    for(i in 0 until size) {
        if(this[i] < this[minIndex]) minIndex = i
    }

    return minIndex
}
