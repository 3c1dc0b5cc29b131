package vet.inpulse.math.wavelet

import kotlin.ranges.IntProgression
import vet.inpulse.math.binaryLog
import vet.inpulse.math.copy
import vet.inpulse.math.isBinary
import vet.inpulse.math.requireBinaryAndGetMaxLevel

/**
 * Performs a DWT of the provided data up to the given level
 *
 * @param wavelet Wavelet with which to decompose data
 * @param data Source array to decompose
 * @param srcOffset First element of source location
 * @param srcStride Stride of source array
 * @param destOffset First element of destination location
 * @param destStride Stride of destination array
 * @param length Number of elements in the length of data
 * @param level Level of decomposition (when level = 0, data is simply copied)
 * @param workspace Helper array to prevent allocation if avoiding GC is needed
 */
fun dwt(wavelet: Wavelet,
        data: DoubleArray, srcOffset: Int, srcStride: Int,
        dest: DoubleArray, destOffset: Int, destStride: Int,
        length: Int, level: Int,
        workspace: DoubleArray? = null) {
	requireBinaryAndGetMaxLevel(length, level)
	// Fewer than two values cannot be split, so dest is left untouched.
	if (length < 2) return
	else if (level == 0) {
		for (i in 0 until length)
			dest[destOffset + i * destStride] = data[srcOffset + i * srcStride]
		return
	}
	// A supplied workspace must hold at least length values. Without one, a new array is allocated
	// on every call.
	val w = workspace?.apply { require(size >= length) } ?: DoubleArray(length)
	wavelet.forwardStep(data, srcOffset, srcStride, dest, destOffset, destStride, length, w)
	var l = 1
	var En = length shr 1
	// Also stops once fewer than two approximations remain.
	while (En >= 2 && l < level) {
		// Later steps work in place on the leading En values of dest, which hold the previous
		// approximations, while the details beyond En stay put. For length 16 and level 3 the
		// steps cover 16, 8 and 4 values.
		wavelet.forwardStep(dest, destOffset, destStride, dest, destOffset, destStride, En, w)
		En = En shr 1
		++l
	}
}

/**
 * Performs an inverse DWT of the provided data from the given level
 *
 * @param wavelet Wavelet with which to recompose data
 * @param data Source array to reconstruct
 * @param srcOffset First element of information
 * @param srcStride Stride of data
 * @param workspace Helper array to prevent allocation if avoiding GC is needed
 */
fun idwt(wavelet: Wavelet,
         data: DoubleArray, srcOffset: Int, srcStride: Int,
         dest: DoubleArray, destOffset: Int, destStride: Int,
         length: Int, level: Int,
         workspace: DoubleArray? = null) {
	val maxLevel = requireBinaryAndGetMaxLevel(length, level)
	if (length < 2) return
	else if (level == 0) {
		for (i in 0 until length)
			dest[destOffset + i * destStride] = data[srcOffset + i * srcStride]
		return
	}
	// E becomes the size of the coarsest block to invert. It is 2 when level equals maxLevel and
	// doubles for each level below it, so for maxLevel 4 and level 2, E is 8.
	var E = 2
	for (l in level until maxLevel)
		E = E shl 1
	val w = workspace?.apply { require(size >= length) } ?: DoubleArray(length)
	// The later steps read the finer details from dest, so they are carried over from data first.
	for (i in E until length)
		dest[destOffset + i * destStride] = data[srcOffset + i * srcStride]
	// Only this first step reads from data; all later ones work in place on dest.
	wavelet.inverseStep(data, srcOffset, srcStride, dest, destOffset, destStride, E, w)
	E = E shl 1
	// Each pass doubles the block until the whole length is rebuilt, mirroring the halving in dwt.
	while (E <= length) {
		wavelet.inverseStep(dest, destOffset, destStride,
				            dest, destOffset, destStride,
				            E, w)
		E = E shl 1
	}
}

/**
 * <p>This function decomposes data instructively into a dyadic array for each
 * decomposition level. Each array represents the approximation of the corresponding decomposition
 * level (i.e. the input signal represented with a resolution of 2^something).
 *
 * <p>For example, a decomposition of a length 16 signal would return a 5 x 16 array,
 * each row representing the lowpass filtered version of the input data with a successful
 * multiple of 2 fewer successive approximations.
 *
 * <p>i.e. 2D-Array[3] would be a length 16 approximation coefficient array resulting from dwt to level 3
 *
 *
 * @param wavelet Wavelet with which to decompose data
 * @param data Source array to decompose
 * @param levels Requested levels of decomposition; must not exceed the maximum for the data size
 */
fun decompose(wavelet: Wavelet, data: DoubleArray, levels: Int): Array<DoubleArray> {
	val maxLevel = binaryLog(data.size)
	require(maxLevel >= levels) { "levels must not exceed $maxLevel max levels for this array" }

	// Row l holds the transform to level l, so row 0 is a plain copy of data.
	val decomposition = Array(levels+1) { DoubleArray(data.size) }
	// One workspace is shared by all rows to avoid an allocation per level.
	val workspace = DoubleArray(data.size)

	for (l in 0..levels)
		dwt(wavelet,
	        data, 0, 1,
	        decomposition[l], 0, 1,
	        data.size, l,
	        workspace)

	return decomposition
}

/**
 * Decomposes data into dest, one level at a time, and returns the index ranges in dest of the
 * approximation coefficients (index 0) and of the detail coefficients of each level
 * (index level + 1 - l for level l).
 */
fun decomposeCompact(wavelet: Wavelet,
                     data: DoubleArray, srcOffset: Int, srcStride: Int,
                     dest: DoubleArray, destOffset: Int, destStride: Int,
                     length: Int, level: Int): CoefficientRanges {
	require(isBinary(length)) { "length must be power of 2" }
	val maxLevel = binaryLog(length)
	require(level <= maxLevel) { "level requested exceeds maximum level" }

	// The copy lets every level run in place as a single step on the shrinking leading block.
	copy(data, srcOffset, srcStride, dest, destOffset, destStride, length)

	val workspace = DoubleArray(length)
	val ranges = arrayOfNulls<IntProgression>(level + 1)

	var totalLerps = length
	var currentLerps = totalLerps shr 1

	for (l in 1..level) {
		dwt(wavelet, dest, destOffset, destStride, dest, destOffset, destStride, totalLerps, 1, workspace)
		// After a step over totalLerps values, that level's details sit in the upper half of the
		// block. For length 16 and level 2, ranges[2] is 8..15 and ranges[1] is 4..7.
		ranges[level + 1 - l] = destOffset + currentLerps * destStride until destOffset + (currentLerps shl 1) * destStride step destStride
		totalLerps = totalLerps shr 1
		currentLerps = totalLerps shr 1
	}
	// What remains at the front are the final approximations, 0..3 in that example. With level 0
	// this is the whole array.
	ranges[0] = destOffset + 0 * destStride until destOffset + totalLerps * destStride step destStride

	// The loop fills slots 1..level and slot 0 is filled above, so no null remains.
	return CoefficientRanges(ranges.requireNoNulls())
}

fun decomposeCompact(wavelet: Wavelet,
                     data: DoubleArray, srcOffset: Int, srcStride: Int,
                     dest: DoubleArray, destOffset: Int, destStride: Int,
                     length: Int): CoefficientRanges =
	decomposeCompact(wavelet, data, srcOffset, srcStride, dest, destOffset, destStride, length, binaryLog(length))
	

/**
 * <p>This function calls the dyadic decomposition function for each level up to the full depth.
 *
 * <p>i.e. decompose[3] would be a length n approximation coefficient array resulting from dwt to level 3
 *
 * @param wavelet Wavelet with which to decompose data
 * @param data Source array to decompose
 */
fun decompose(wavelet: Wavelet, data: DoubleArray): Array<DoubleArray> =
	decompose(wavelet, data, binaryLog(data.size))

/**
 * <p>This function recomposes signals back to the indicated resolution. If the level is nonzero,
 * then the recomposition will be compressive in the respect that a complete IDWT cannot be performed
 * on the data, so only times up to the additive level will be returned.
 *
 * <p>i.e. recompose(wavelet, decomposition, 3) would return the data at 1/8 resolution
 *
 * @param wavelet Wavelet with which to recompose the data
 * @param decomposition Decomposed data, one array per level
 * @param level Resolution with which to reconstruct
 * @return Array holding the recomposed DWT
 */
fun recompose(wavelet: Wavelet, decomposition: Array<DoubleArray>, level: Int = 1): DoubleArray {
	require(decomposition.size > level) { "decomposition must have size > level" }
	val ret = DoubleArray(decomposition[0].size)
	// The row for level is inverted with that same level, over the full length of row 0.
	idwt(wavelet, decomposition[level], 0, 1, ret, 0, 1, ret.size, level)
	return ret
}
