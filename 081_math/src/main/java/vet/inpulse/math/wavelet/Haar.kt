/*
 * Defines the Haar wavelet and a centered variant, both built from the same two-tap scaling
 * filter. Each is created lazily, at most once, on first access. The centered one differs only by
 * passing offset = 1.
 */
package vet.inpulse.math.wavelet

import kotlin.math.sqrt

/**
 * Haar wavelet.
 */
val Haar: Wavelet by lazy {
    val coeffs = getHaarCoefficients()
    Wavelet(
        "Haar",
        2,
        coeffs.scalingDecompositionCoefficients,
        coeffs.waveletDecompositionCoefficients,
        coeffs.scalingReconstructionCoefficients,
        coeffs.waveletReconstructionCoefficients
    )
}

/**
 * Centered Haar wavelet.
 *
 * Have shift = 1.
 */
val HaarCentered: Wavelet by lazy {
    val coeffs = getHaarCoefficients()
    Wavelet(
        "Haar Centered",
        2,
        coeffs.scalingDecompositionCoefficients,
        coeffs.waveletDecompositionCoefficients,
        coeffs.scalingReconstructionCoefficients,
        coeffs.waveletReconstructionCoefficients,
        offset = 1
    )
}

/**
 * Both scaling taps equal 1/sqrt(2), about 0.7071. The wavelet and reconstruction sets used above
 * come from buildOrthonormalSpace, and each call yields its own coefficient object.
 */
private fun getHaarCoefficients(): WaveletCoefficients {
    val scalingCoeffs = DoubleArray(2).apply {
        val sqrt2 = sqrt(2.0)
        this[0] = 1 / sqrt2
        this[1] = 1 / sqrt2
    }
    return Wavelet.buildOrthonormalSpace(scalingCoeffs)
}
