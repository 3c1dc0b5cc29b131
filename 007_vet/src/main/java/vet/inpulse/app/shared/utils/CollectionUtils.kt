/*
 * List helpers for a nullable index search and a float median.
 */
package vet.inpulse.app.shared.utils

fun <T> List<T>.indexOfFirstOrNull(predicate: (T) -> Boolean): Int? {
    // Turns indexOfFirst's -1 "not found" result into null.
    val result = indexOfFirst(predicate)
    if (result == -1) {
        return null
    }
    return result
}

fun List<Float>.median(): Float {
    // An empty list gives 0f rather than throwing.
    if (isEmpty()) {
        return 0f
    }
    val sorted = sorted()
    // An even count averages the two middle values in Double, so [4, 1, 3, 2] sorts to [1, 2, 3,
    // 4] and gives 2.5.
    return if (sorted.size % 2 == 0) {
        ((sorted[(sorted.size / 2) - 1].toDouble() + sorted[sorted.size / 2]) / 2.0).toFloat()
    } else {
        sorted[sorted.size / 2]
    }
}
