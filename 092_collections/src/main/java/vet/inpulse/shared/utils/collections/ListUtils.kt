package vet.inpulse.shared.utils.collections

/**
 * View of the list from [fromIndex] (inclusive) to its end, backed by the list like [subList].
 */
fun <T> List<T>.fromIndex(fromIndex: Int): List<T> = subList(fromIndex, size)
