/*
 * Offers a top-level function that hands array filtering to the given Filter, passing every
 * offset, stride and length through unchanged.
 */
@file:JvmName("FilterKt")

package vet.inpulse.math.filter

import vet.inpulse.shared.utils.InpulseExperimental

/**
 * With dest left at its default, the output overwrites data in place. With length zero, nothing is
 * read or written.
 */
@InpulseExperimental
fun filter(
    filter: Filter,
    data: DoubleArray,
    srcOffset: Int = 0,
    srcStride: Int = 1,
    dest: DoubleArray = data,
    destOffset: Int = 0,
    destStride: Int = 1,
    length: Int = data.size
) = filter.filter(
    data, srcOffset, srcStride, dest, destOffset, destStride, length
)
