/*
 * Returns the array's smallest value above zero, skipping zeros, negatives and NaN, or null when
 * no such value exists.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

fun FloatArray.minOrNullFilteringZeroes(): Float? {
    var minVal: Float? = null

    forEach {
        if (it > 0) {
            minVal = minVal?.let { existingVal -> minOf(existingVal, it) } ?: it
        }
    }

    return minVal
}
