/*
 * Runs one level of a periodic discrete wavelet transform with a wavelet's four filter arrays, and
 * its companion builders derive those filters from a scaling filter as WaveletCoefficients.
 * forwardStep turns `length` samples into length/2 approximation values followed by length/2
 * detail values, and inverseStep rebuilds the samples from that layout. Both fill `workspace`
 * first and copy to `dest` last, so `src` and `dest` may be the same array.
 */
package vet.inpulse.math.wavelet

data class Wavelet(
    val name: String,
    val minSize: Int,
    val scalingDecompositionCoefficients: DoubleArray,
    val waveletDecompositionCoefficients: DoubleArray,
    val scalingReconstructionCoefficients: DoubleArray,
    val waveletReconstructionCoefficients: DoubleArray,
    val offset: Int = 0
) {
    companion object {
        /**
         * Reverses the scaling filter and negates every odd position to get the wavelet filter,
         * and the reconstruction filters are fresh copies of the decomposition ones. The input
         * array itself is stored, not copied. Example: [a, b, c, d] gives wavelet filter [d, -c,
         * b, -a].
         */
        fun buildOrthonormalSpace(scalingDecompositionCoefficients: DoubleArray): WaveletCoefficients {
            val sdc = scalingDecompositionCoefficients
            val wdc = DoubleArray(sdc.size)
            val src = DoubleArray(sdc.size)
            val wrc = DoubleArray(sdc.size)
            for (i in sdc.indices) {
                val c = sdc[sdc.size - 1 - i]
                if (i % 2 == 0) {
                    wdc[i] = c
                } else {
                    wdc[i] = -c
                }
            }
            for (i in sdc.indices) {
                src[i] = sdc[i]
                wrc[i] = wdc[i]
            }
            return WaveletCoefficients(sdc, wdc, src, wrc)
        }

        /**
         * The reconstruction scaling filter comes from the decomposition wavelet filter, and the
         * reconstruction wavelet filter from the decomposition scaling filter, with even positions
         * negated. Sizes follow the scaling filter, so the wavelet filter must be at least as
         * long. Example: [a, b] and [c, d] give [-c, d] and [-a, b].
         */
        fun buildBiOrthonormalSpace(
            scalingDecompositionCoefficients: DoubleArray,
            waveletDecompositionCoefficients: DoubleArray
        ): WaveletCoefficients {
            val sdc = scalingDecompositionCoefficients
            val wdc = waveletDecompositionCoefficients
            val src = DoubleArray(sdc.size)
            val wrc = DoubleArray(sdc.size)
            for (i in sdc.indices) {
                if (i % 2 == 0) {
                    src[i] = -wdc[i]
                    wrc[i] = -sdc[i]
                } else {
                    src[i] = wdc[i]
                    wrc[i] = sdc[i]
                }
            }
            return WaveletCoefficients(sdc, wdc, src, wrc)
        }
    }

    fun forwardStep(src: DoubleArray, srcOffset: Int, srcStride: Int, dest: DoubleArray, destOffset: Int, destStride: Int, length: Int, workspace: DoubleArray) {
        clearArray(workspace, 0, 1, length)
        // nmod is a multiple of `length` minus `offset`, so after the mask below each tap reads
        // sample (i + k - offset) mod length. Example: length 8, four taps and offset 0 give nmod
        // 32; i = 6, k = 3 gives 41 and 7 = 1, which wraps to sample 1.
        val nmod = length * scalingDecompositionCoefficients.size - offset
        val n1 = length - 1
        val nh = length shr 1
        for (i in 0 until length step 2) {
            val ii = i shr 1
            var h = .0
            var g = .0
            val ni = i + nmod
            for (k in 0 until scalingDecompositionCoefficients.size) {
                // Masking with length - 1 wraps the index periodically (length is a power of two)
                val jf = n1 and (ni + k)
                h += scalingDecompositionCoefficients[k] * src[(jf * srcStride) + srcOffset]
                g += waveletDecompositionCoefficients[k] * src[(jf * srcStride) + srcOffset]
            }
            // Approximation goes to the first half and detail to the second. Each slot is written
            // once, so += on the cleared workspace acts as assignment.
            workspace[ii] += h
            workspace[ii + nh] += g
        }
        for (i in 0 until length) {
            dest[(i * destStride) + destOffset] = workspace[i]
        }
    }

    fun inverseStep(src: DoubleArray, srcOffset: Int, srcStride: Int, dest: DoubleArray, destOffset: Int, destStride: Int, length: Int, workspace: DoubleArray) {
        clearArray(workspace, 0, 1, length)
        val nmod = length * scalingDecompositionCoefficients.size - offset
        val n1 = length - 1
        val nh = length shr 1
        // Each even i takes one approximation value and its matching detail value and spreads them
        // over filter-length neighbouring outputs. The overlapping contributions add up, which is
        // why the workspace is cleared first.
        for (i in 0 until length step 2) {
            val ii = i shr 1
            val ai = src[(ii * srcStride) + srcOffset]
            val ai1 = src[((ii + nh) * srcStride) + srcOffset]
            val ni = i + nmod
            for (k in 0 until scalingReconstructionCoefficients.size) {
               val jf = n1 and (ni + k)
                workspace[jf] += scalingReconstructionCoefficients[k] * ai + waveletReconstructionCoefficients[k] * ai1
            }
        }
        for (i in 0 until length) {
            dest[(i * destStride) + destOffset] = workspace[i]
        }
    }

    private fun clearArray(array: DoubleArray, offset: Int, stride: Int, length: Int) {
        for (i in 0 until length) {
            array[i * stride + offset] = .0
        }
    }

    /**
     * Compares the arrays by content, because data class equality on its own would compare array
     * references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Wavelet

        if (name != other.name) return false
        if (minSize != other.minSize) return false
        if (!scalingDecompositionCoefficients.contentEquals(other.scalingDecompositionCoefficients)) return false
        if (!waveletDecompositionCoefficients.contentEquals(other.waveletDecompositionCoefficients)) return false
        if (!scalingReconstructionCoefficients.contentEquals(other.scalingReconstructionCoefficients)) return false
        if (!waveletReconstructionCoefficients.contentEquals(other.waveletReconstructionCoefficients)) return false

        return true
    }

    /**
     * Mixes the same fields that equals compares, so equal wavelets hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + minSize
        result = 31 * result + scalingDecompositionCoefficients.contentHashCode()
        result = 31 * result + waveletDecompositionCoefficients.contentHashCode()
        result = 31 * result + scalingReconstructionCoefficients.contentHashCode()
        result = 31 * result + waveletReconstructionCoefficients.contentHashCode()
        return result
    }
}
