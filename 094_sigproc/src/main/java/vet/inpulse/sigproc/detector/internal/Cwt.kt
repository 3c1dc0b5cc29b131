package vet.inpulse.sigproc.detector.internal

import kotlin.math.exp
import vet.inpulse.sigproc.detector.SpeciesParams

/**
 * Internal calibration state: CWT wavelet parameters.
 */
class Cwt(params: SpeciesParams) {
    var ngpQrs: Int = params.ngpQrs
    var ngpPt: Int = params.ngpPt
    /**
     * These start empty and get filled during calibration; the Len fields track the usable length.
     */
    var waveletVectorQrs: FloatArray = FloatArray(0)
    var waveletVectorPt: FloatArray = FloatArray(0)
    var waveletVectorQrsLen: Int = 0
    var waveletVectorPtLen: Int = 0
}

// Samples a first-derivative-of-Gaussian wavelet at the given scale, starting at -waveletLim with a step of 1/fs
fun _calculateWavelet(
    fs: Int,
    escala: Float,
    lWave: Int,
    waveletLim: Float,
): FloatArray {
    val out = FloatArray(lWave)
    // Sample i sits at -waveletLim + i/fs, e.g. fs 250 gives a 0.004 step.
    var tTemp = -waveletLim
    val ts = 1f / fs
    for (i in out.indices) {
        /**
         * Derivative of a Gaussian evaluated at the scaled time
         */
        val tOverScale = (tTemp / escala).toDouble()
        // The curve is odd around zero: negative times give positive values and positive times
        // negative, so a window symmetric about zero sums to roughly zero.
        out[i] = ((exp(-(tOverScale * tOverScale)) * (-2 * tOverScale)) * 0.1592).toFloat()/* arbitrary_amplitude_multiplikator */
        tTemp += ts
    }
    return out
}