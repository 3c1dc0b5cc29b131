/*
 * Stores marker positions for one complex in type order. A marker is written only when its sample
 * index lies strictly between the indices of its neighbouring marker types.
 */
package vet.inpulse.sigproc.ecg

fun set_marker(
    complex: MutableMap<MarkerType, Int>,
    type: MarkerType,
    sampleIndex: Int
): Boolean {
    return if (is_marker_valid(
            complex,
            type, sampleIndex
        )
    ) {
        complex[type] = sampleIndex
        true
    } else {
        false
    }

}

/**
 * A missing neighbour sets no bound. For example, with an earlier marker at 100 and a later one at
 * 200, index 150 passes, while 100 and 200 fail.
 */
fun is_marker_valid(complex: Map<MarkerType, Int>, type: MarkerType, sampleIndex: Int): Boolean {
    val prevEntry = complex.entries.findLast { it.key < type }
    val nextEntry = complex.entries.find { it.key > type }
    val isGreaterThanPrevious = (prevEntry?.let { sampleIndex > it.value }) ?: true
    val isLessThanNext = (nextEntry?.let { sampleIndex < it.value }) ?: true
    return isGreaterThanPrevious && isLessThanNext
}
