package vet.inpulse.sigproc.detector.internal

import vet.inpulse.sigproc.detector.internal.Constants.DEFINE_MAX_QRS
import vet.inpulse.sigproc.detector.internal.Constants.NUMBER_OF_PEAKS
import vet.inpulse.sigproc.detector.internal.Constants.NUMBER_OF_PEAKS_TO_IGNORE

/**
 * Extract n samples from src starting at offset.
 */
internal fun floatArrayCpy(src: FloatArray, offset: Int, n: Int): FloatArray =
    src.copyInto(FloatArray(n), 0, offset, offset + n)

/**
 * Reverse a FloatArray.
 */
internal fun _mirrorIn(input: FloatArray, len: Int): FloatArray {
    val out = FloatArray(len)
    for (i in 0 until len) out[i] = input[len - i - 1]
    return out
}

/**
 * Convolution: conv2Inputs(input1, input2, coeff, len1, len2, lenCoeff).
 *
 * Returns a FloatArray of size (len1 + len2).
 */
internal fun _conv2Inputs(
    input1: FloatArray,
    input2: FloatArray,
    coeff: FloatArray,
    len1: Int,
    len2: Int,
    lenCoeff: Int,
): FloatArray {
    val out = FloatArray(len1 + len2)
    var lTemp = 1
    // Phase 1: ramp-up
    for (i in 0 until len2) {
        // lTemp grows to lenCoeff, so at i = 0 only one tap is used and no index goes negative.
        for (j in 0 until lTemp) out[i] += input2[i - j] * coeff[j]
        if (lTemp < lenCoeff) lTemp++
    }
    // Phase 2: overlap
    for (i in len2 until (len2 + lenCoeff)) {
        for (j in 0 until lenCoeff) {
            // Taps reaching before input1's start read the tail of input2, so input2 supplies the
            // history that carries across blocks.
            if (i - len2 < j) {
                out[i] += input2[i - j] * coeff[j]
            } else {
                out[i] += input1[i - len2 - j] * coeff[j]
            }
        }
    }
    // Phase 3: ramp-down
    for (i in (len2 + lenCoeff) until (len1 + len2)) {
        for (j in 0 until lenCoeff) out[i] += input1[i - len2 - j] * coeff[j]
    }
    return out
}

/**
 * Shift the first l elements of arr left by one position, n times.
 */
internal fun _shiftArray(arr: FloatArray, n: Int, l: Int) {
    repeat(n) {
        for (i in 0 until l - 1) {
            // Each pass moves one step; the last element keeps its value, so after n passes the
            // top n slots repeat arr[l - 1].
            arr[i] = arr[i + 1]
        }
    }
}

/**
 * diffArray(input, l): out[i] = input[i+1] - input[i] for i in 0 until l-1.
 */
internal fun _diff(input: FloatArray, l: Int): FloatArray {
    val out = FloatArray(l)
    // The last slot, out[l - 1], keeps its zero because it has no following sample.
    for (i in 0 until l - 1) out[i] = input[i + 1] - input[i]
    return out
}

/**
 * Square each element: out[i] = input[i]^2.
 */
internal fun _square(input: FloatArray, l: Int): FloatArray {
    val out = FloatArray(l)
    for (i in 0 until l) out[i] = input[i] * input[i]
    return out
}

/**
 * Exponential moving average with gain 1000.
 *
 * acc[0] = input[0]
 * acc[i] = (input[i] + (size-1) * acc[i-1]) / size
 * out[i] = 1000 * acc[i]
 */
internal fun _movingAverageGain1k(input: FloatArray, size: Int, l: Int): FloatArray {
    val out = FloatArray(l)
    // Initialize
    out[0] = 1000f * input[0]
    var acc = input[0]
    for (i in 1 until l) {
        // With size = 5, acc = (x + 4 * acc) / 5, so each new sample carries a weight of 0.2.
        acc = (input[i] + (size - 1) * acc) / size
        out[i] = 1000f * acc
    }
    return out
}

/**
 * maxAverageVal(begin, ptrIn, size, len, minVal, maxVal)
 *
 * Implements the 10-slot rolling maximum-average algorithm.
 * Each call looks at up to 100 windows of `size` samples starting at begin+1
 * and collects maxima that pass the threshold check.
 */
internal fun _maxAverageVal(
    begin: Int,
    ptrIn: FloatArray,
    size: Int,
    len: Int,
    minVal: Float,
    maxVal: Float,
): Float {
    var maxTemp: Float
    var div = 0
    var j = 1
    val maxArray = FloatArray(NUMBER_OF_PEAKS_TO_IGNORE)
    var sumTemp = 0f
    var i = begin + 1

    // Stops after NUMBER_OF_PEAKS windows or at len, whichever comes first; with begin + 1 >= len
    // no window runs and the result is DEFINE_MAX_QRS.
    while (j <= NUMBER_OF_PEAKS && i < len) {
        // start: find max in window
        if (i >= len) break
        maxTemp = ptrIn[i++]

        while (i < begin + size * j && i < len) {
            if (ptrIn[i] > maxTemp) maxTemp = ptrIn[i]
            i++
        }

        // threshold check
        if (maxTemp > minVal && maxTemp < maxVal) {
            var k = NUMBER_OF_PEAKS_TO_IGNORE - 1
            // maxArray is kept in ascending order; this walks down to the slot a new accepted
            // maximum belongs in.
            while (maxTemp < maxArray[k] && k > 0) k--
            if (maxTemp > maxArray[k]) {
                // Shifting slots 0..k-1 left drops the smallest kept value, so maxArray holds the
                // largest NUMBER_OF_PEAKS_TO_IGNORE maxima seen.
                for (k1 in 0 until k) maxArray[k1] = maxArray[k1 + 1]
                maxArray[k] = maxTemp
            }
            sumTemp += maxTemp
            div++
        }
        j++
        i = begin + size * (j - 1) + 1
    }

    // result
    if (div == 0) return DEFINE_MAX_QRS
    // The largest kept maxima are taken out of the average only when more than
    // NUMBER_OF_PEAKS_TO_IGNORE windows passed; e.g. 15 passing windows average the 5 smallest.
    if (div > NUMBER_OF_PEAKS_TO_IGNORE) {
        div -= NUMBER_OF_PEAKS_TO_IGNORE
        for (k in 0 until NUMBER_OF_PEAKS_TO_IGNORE) sumTemp -= maxArray[k]
    }
    return sumTemp / div
}

/**
 * Find index of the element with the largest absolute value.
 * Returns -1 if the maximum absolute value is zero.
 */
internal fun _maxAbsValIndex(input: FloatArray, len: Int): Int {
    // With len = 0 this seed stays, is non-zero and index 0 is returned.
    var maxVal = 1e-12f
    var id = 0
    if (len > 0) {
        maxVal = Math.abs(input[0])
        for (i in 0 until len) {
            val a = Math.abs(input[i])
            if (a > maxVal) { maxVal = a; id = i }
        }
    }
    if (maxVal == 0f) return -1
    return id
}

/**
 * Find index of the element with the minimum signed value.
 * Returns -1 if the minimum value is zero.
 */
internal fun _minValIndex(input: FloatArray, len: Int): Int {
    var id = 0
    var minVal = 0f
    if (len > 0) {
        minVal = input[0]
        for (i in 0 until len) {
            if (input[i] < minVal) { minVal = input[i]; id = i }
        }
    }
    // A minimum of exactly zero counts as no result, even if the array holds positive values.
    if (minVal == 0f) return -1
    return id
}

/**
 * Find index of the element with the maximum signed value.
 * Returns -1 if the maximum value is zero.
 */
internal fun _maxValIndex(input: FloatArray, len: Int): Int {
    var id = 0
    var maxVal = 0f
    if (len > 0) {
        maxVal = input[0]
        for (i in 0 until len) {
            if (input[i] > maxVal) { maxVal = input[i]; id = i }
        }
    }
    // A maximum of exactly zero counts as no result, even if the array holds negative values.
    if (maxVal == 0f) return -1
    return id
}
