package vet.inpulse.math.fft

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Complex spectrum of a real block, one [re]/[im] pair per frequency bin (blockSize bins).
 */
class RealFftResult(
    val re: DoubleArray,
    val im: DoubleArray,
) {
    val blockSize: Int get() = re.size
}

/**
 * Discrete Fourier transform of the first [blockSize] samples of this array; missing samples are
 * taken as zero. A power-of-two block uses the radix-2 transform, any other size the direct sum.
 */
fun DoubleArray.realFft(blockSize: Int = size): RealFftResult {
    val re = DoubleArray(blockSize)
    val im = DoubleArray(blockSize)
    // Shorter input leaves a zero tail; longer input is cut at blockSize.
    copyInto(re, 0, 0, minOf(size, blockSize))
    // Power-of-two test: 8 and 7 is 0, so radix-2; 12 and 11 is 8, so the direct sum, which costs
    // blockSize² terms.
    if (blockSize > 0 && blockSize and (blockSize - 1) == 0) {
        radix2(re, im)
        return RealFftResult(re, im)
    }
    val outRe = DoubleArray(blockSize)
    val outIm = DoubleArray(blockSize)
    for (k in 0 until blockSize) {
        var sumRe = 0.0
        var sumIm = 0.0
        for (n in 0 until blockSize) {
            val angle = -2.0 * PI * k * n / blockSize
            sumRe += re[n] * cos(angle)
            sumIm += re[n] * sin(angle)
        }
        outRe[k] = sumRe
        outIm[k] = sumIm
    }
    return RealFftResult(outRe, outIm)
}

private fun radix2(re: DoubleArray, im: DoubleArray) {
    val n = re.size
    // Bit-reversal permutation.
    var j = 0
    // For n = 8, index 1 pairs with 4 and 3 with 6; the i < j check swaps each pair only once.
    for (i in 1 until n) {
        var bit = n shr 1
        while (j and bit != 0) {
            j = j xor bit
            bit = bit shr 1
        }
        j = j xor bit
        if (i < j) {
            val tr = re[i]; re[i] = re[j]; re[j] = tr
            val ti = im[i]; im[i] = im[j]; im[j] = ti
        }
    }
    var len = 2
    while (len <= n) {
        val angle = -2.0 * PI / len
        val wRe = cos(angle)
        val wIm = sin(angle)
        for (start in 0 until n step len) {
            var curRe = 1.0
            var curIm = 0.0
            for (k in 0 until len / 2) {
                val a = start + k
                val b = a + len / 2
                // The twiddled value is taken first, and re[b] is written from the old re[a]
                // before re[a] is increased.
                val tRe = re[b] * curRe - im[b] * curIm
                val tIm = re[b] * curIm + im[b] * curRe
                re[b] = re[a] - tRe
                im[b] = im[a] - tIm
                re[a] += tRe
                im[a] += tIm
                // nextRe holds the new real part because curIm must still be computed from the old
                // curRe.
                val nextRe = curRe * wRe - curIm * wIm
                curIm = curRe * wIm + curIm * wRe
                curRe = nextRe
            }
        }
        len = len shl 1
    }
}

/**
 * Single-sided amplitude spectrum: bins 0..blockSize/2, each |X|/blockSize, doubled for every bin
 * except DC and (for even sizes) Nyquist, which have no mirrored negative-frequency twin.
 */
fun RealFftResult.singleSidedSpectrum(): DoubleArray {
    val n = blockSize
    if (n == 0) return DoubleArray(0)
    val half = n / 2
    return DoubleArray(half + 1) { k ->
        val magnitude = sqrt(re[k] * re[k] + im[k] * im[k]) / n
        // For n = 8 there are 5 bins, and bins 0 and 4 are not doubled. For n = 7 there are 4
        // bins, and only bin 0 is not doubled.
        if (k == 0 || (n % 2 == 0 && k == half)) magnitude else 2.0 * magnitude
    }
}

/**
 * Index of the positive-frequency bin nearest to [frequency] in an [fftSize]-point transform of a
 * signal sampled at [samplingFrequency].
 */
fun fftPositiveFrequencyBucket(
    frequency: Double,
    samplingFrequency: Float,
    fftSize: Int,
): Int = (frequency * fftSize / samplingFrequency).roundToInt().coerceIn(0, fftSize / 2)
