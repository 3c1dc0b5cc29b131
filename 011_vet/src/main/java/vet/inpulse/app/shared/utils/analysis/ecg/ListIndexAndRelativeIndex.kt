/*
 * Pairs a list position with an offset inside that list's element.
 */
package vet.inpulse.app.shared.utils.analysis.ecg

data class ListIndexAndRelativeIndex(
    val listIndex: Int,
    val relativeIndex: Int,
)
