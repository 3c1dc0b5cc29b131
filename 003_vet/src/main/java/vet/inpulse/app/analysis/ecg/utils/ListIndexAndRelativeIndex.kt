/*
 * Pairs a position in an outer list with an index inside it.
 */
package vet.inpulse.app.analysis.ecg.utils

data class ListIndexAndRelativeIndex(val listIndex: Int, val relativeIndex: Int)
