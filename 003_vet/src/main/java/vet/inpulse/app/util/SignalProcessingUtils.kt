/*
 * Chooses a power-of-two FFT size for a block of samples and uses it to guess whether mains
 * interference sits at 50 Hz or 60 Hz. The caller sizes the window with calculateFftSize, then
 * passes that size to detectUtilityFrequency, which takes the single-sided spectrum of that window
 * and compares the energy near the two buckets.
 */
package vet.inpulse.app.util

import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.pow
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.math.asData
import vet.inpulse.math.fft.fftPositiveFrequencyBucket
import vet.inpulse.math.fft.realFft
import vet.inpulse.math.fft.singleSidedSpectrum
import vet.inpulse.math.mean

fun calculateFftSize(
    dataLength: Int,
    maxPower: Int = 11,
): Int {
    // Rounds log2 down and caps it, giving the largest power of two not above dataLength, with
    // 2^maxPower as the ceiling; for example, 1000 samples gives 512 and 3000 gives 2048.
    val fftSizePow = floor(log2(dataLength.toDouble())).toInt().coerceAtMost(maxPower)
    return 2.0.pow(fftSizePow).toInt()
}

fun detectUtilityFrequency(
    rawData: FloatArray,
    offset: Int,
    fftSize: Int,
    samplingFrequency: Float,
): UtilityFrequency {
    // Reads fftSize samples starting at offset, so offset + fftSize must fit inside rawData.
    val frequencyData = rawData.asData(offset, length = fftSize).toDoubleArray()
    val fft = frequencyData.realFft(blockSize = fftSize)
    val fftOutput = fft.singleSidedSpectrum()

    // Check both 50Hz and 60Hz frequencies affected by power line noise
    val index50Hz =
        fftPositiveFrequencyBucket(
            50.0,
            samplingFrequency,
            fftSize,
        )
    val index60Hz =
        fftPositiveFrequencyBucket(
            60.0,
            samplingFrequency,
            fftSize,
        )

    // Each side is averaged over a small window that starts one bucket below the target bucket,
    // which smooths leakage into neighbouring buckets.
    val db50Hz = mean(fftOutput, index50Hz - 1, 3)
    val db60Hz = mean(fftOutput, index60Hz - 1, 3)
    // A tie falls back to 50 Hz.
    return if (db60Hz > db50Hz) UtilityFrequency._60Hz else UtilityFrequency._50Hz
}
