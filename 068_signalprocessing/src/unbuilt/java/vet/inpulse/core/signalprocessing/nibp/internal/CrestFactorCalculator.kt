/*
 * Turns a signal's short-time spectrum into a crest factor and maps that factor to a 0-to-1 score.
 * The float overload copies samples into a real-valued complex array for the complex overload.
 * That overload builds power per window and compares peak with mean power in bins 1 to 3 over
 * time. It returns the ratio of the bin with the largest peak, along with that peak's time index.
 */
package vet.inpulse.core.signalprocessing.nibp.internal

import vet.inpulse.math.MaxIndexDouble
import vet.inpulse.math.complex.Complex
import vet.inpulse.math.complex.ComplexArray
import vet.inpulse.math.fft.realSpectralPower
import vet.inpulse.math.fft.spectrogram
import vet.inpulse.math.intIsBinary
import vet.inpulse.math.maxIndex
import vet.inpulse.math.mean
import vet.inpulse.math.transpose
import kotlin.math.exp

class CrestFactorCalculator {
    companion object {
        fun crestFactor(
            data: FloatArray,
            offset: Int = 0,
            length: Int = data.size,
            windowSize: Int = 512,
            indexMax: Int? = null,
        ): Pair<Double, Int> {
            val signal = ComplexArray(length)


            val tempComplex = Complex(0.0, 0.0)
            // offset + length must not exceed data.size. Only the real part is assigned, so the
            // imaginary part stays 0.0 for every sample.
            for (i in 0..<length) {
                tempComplex.real = data[offset + i].toDouble()
                signal.set(i, tempComplex)
            }

            return crestFactor(signal, windowSize, indexMax)
        }

        fun crestFactor(
            signal: ComplexArray,
            windowSize: Int = 512,
            indexMax: Int? = null,
        ): Pair<Double, Int> {
            require(intIsBinary(windowSize)) { "windowSize must be binary" }

            // Integer division drops any partial window at the end: 5200 samples with windowSize
            // 512 give 10 time steps, and the last 80 samples are not used.
            val timeSteps = signal.size / windowSize
            val powers = Array(signal.size / windowSize) { DoubleArray(windowSize / 2) }

            // Its return value is ignored. The realSpectralPower calls below read signal window by
            // window, so they depend on this transform running first.
            spectrogram(signal, 0, 1, signal.size, windowSize)
            powers.forEachIndexed { index, numbers ->
                realSpectralPower(signal, index * windowSize, 1, windowSize, numbers, 0, 1)
            }

            // After transposing, row k holds bin k at every time step. Bin 0 is never read, and
            // windowSize / 2 must exceed 3 for rows 1 to 3 to exist.
            val transposedPowers = transpose(powers)
            // Pick freq. with maximum power
            val (maxPower1, indexMax1) = if (indexMax == null)
                // When indexMax is given, all three bins are read at that same time step instead
                // of being searched for their peaks.
                maxIndex(
                    transposedPowers[1],
                    6,
                    1,
                    timeSteps - 2 - 6
                )
            else
                MaxIndexDouble(value = transposedPowers[1][indexMax], index = indexMax)
            val (maxPower2, indexMax2) = if (indexMax == null)
                maxIndex(
                    transposedPowers[2],
                    6,
                    1,
                    timeSteps - 2 - 6
                )
            else
                MaxIndexDouble(value = transposedPowers[2][indexMax], index = indexMax)
            val (maxPower3, indexMax3) = if (indexMax == null)
                maxIndex(
                    transposedPowers[3],
                    6,
                    1,
                    timeSteps - 2 - 6
                )
            else
                MaxIndexDouble(value = transposedPowers[3][indexMax], index = indexMax)
            // Get mean power of adjacent frequencies
            val meanPower1 = mean(array = transposedPowers[1], width = 3, offset = 2)
            val meanPower2 = mean(array = transposedPowers[2], width = 3, offset = 2)
            val meanPower3 = mean(array = transposedPowers[3], width = 3, offset = 2)

            return doubleArrayOf(maxPower1, maxPower2, maxPower3)
                .let { maxPowers ->
                    doubleArrayOf(meanPower1, meanPower2, meanPower3)
                        .let { meanPowers ->
                            intArrayOf(indexMax1, indexMax2, indexMax3)
                                .let { indexesMax ->
                                    maxIndex(maxPowers).let {
                                        // Example: peaks [4, 9, 6] with means [2, 3, 3] select bin
                                        // 2 and return 9 / 3 = 3.0 together with bin 2's peak time
                                        // index.
                                        maxPowers[it.index] / meanPowers[it.index] to indexesMax[it.index]
                                    }
                                }
                        }
                }
        }

        fun crestFactorScore(crestFactor: Double): Double {
            val timeConstant = 1.8333333333333333
            // Ratios up to 20 score 0. At a ratio of about 203.3 the exponent is -1, which gives
            // about 0.632, and the score keeps approaching 1 as the ratio grows.
            return (1 - exp(-(crestFactor / 100.0 - 0.2).coerceAtLeast(0.0) / timeConstant))
        }
    }
}
