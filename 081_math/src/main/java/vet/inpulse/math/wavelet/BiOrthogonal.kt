/*
 * Builds the "BiOrthogonal 3.1" wavelet from two four-tap decomposition filters. It passes them to
 * Wavelet.buildBiOrthonormalSpace and hands all four resulting coefficient sets to the Wavelet
 * constructor.
 */
package vet.inpulse.math.wavelet

/**
 * Returns a biorthonormal [Wavelet] "BiOrthogonal 3.1".
 */
fun biOrthogonal31(): Wavelet {
    val sdc = doubleArrayOf(
        -0.3535533905932738,
        1.0606601717798214,
        1.0606601717798214,
        -0.3535533905932738
    )
    val wdc = doubleArrayOf(
        -0.1767766952966369,
        0.5303300858899107,
        -0.5303300858899107,
        0.1767766952966369
    )
    // Only the decomposition filters are written here. The reconstruction filters are taken from
    // this call's result, so the constructor gets none of the raw arrays directly.
    val c = Wavelet.buildBiOrthonormalSpace(sdc, wdc)
    return Wavelet(
        "BiOrthogonal 3.1",
        2,
        c.scalingDecompositionCoefficients,
        c.waveletDecompositionCoefficients,
        c.scalingReconstructionCoefficients,
        c.waveletReconstructionCoefficients
    )
}
