/*
 * Half-open subList bounds, as produced by clampSubListWindow.
 */
package vet.inpulse.app.analysis.ecg.utils

internal data class SubListWindow(
    val fromIndex: Int,
    val toIndex: Int,
)
