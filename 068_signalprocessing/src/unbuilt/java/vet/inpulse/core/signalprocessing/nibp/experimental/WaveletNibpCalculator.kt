package vet.inpulse.core.signalprocessing.nibp.experimental

import vet.inpulse.core.models.record_data.NibpOscillometryData
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion
import vet.inpulse.core.signalprocessing.math_utils.ratioFilter
import vet.inpulse.core.signalprocessing.nibp.CommonNibpCalculator
import vet.inpulse.core.signalprocessing.nibp.SimpleNibpCalculator
import vet.inpulse.math.copy
import vet.inpulse.math.findPeaks
import vet.inpulse.math.l2normalize
import vet.inpulse.math.linearInterpolate
import vet.inpulse.math.movavg
import vet.inpulse.math.toLocPeaks
import vet.inpulse.math.wavelet.decomposeCompact
import vet.inpulse.math.wavelet.idwt
import vet.inpulse.math.wavelet.symlet
import kotlin.math.abs
import kotlin.math.pow

class WaveletNibpCalculator(samplingFrequency: Int, private val simpleNibpCalculator: SimpleNibpCalculator
) : CommonNibpCalculator(samplingFrequency)
{

    override val version: SignalProcessingAlgorithmVersion = SignalProcessingAlgorithmVersion("WAVELET-0.1")

    override fun NibpOscillometryData.calculateEnvelopes() {

        val length = 16384
        val sample = DoubleArray(length)
        val buffer1 = DoubleArray(length)
        val buffer2 = DoubleArray(length)
        val buffer3 = DoubleArray(length)
        val buffer4 = DoubleArray(length)

        // preset threshold curve
        val tLoc = doubleArrayOf(0.0, (length / 2).toDouble(), (length - 1).toDouble())
        val tVal = doubleArrayOf(0.0, 0.8E-6 , 0.0)

        // get latest oscillometry data, put them into a new array available for processing and apply L2 normalization
        val offset = oscillometry.size - length
        for (i in sample.indices) {
            sample[i] = oscillometry[i + offset].toDouble()
        }
        sample.l2normalize(sample)

        // get approximation of signal energy as square of the reconstructed D6+D5 wavelet details
        // and find the peaks of that energy
        val wavelet = symlet(7)
        // The eight-level decomposition is written into buffer1, so buffer1 must not be reused
        // until details 6 and 5 have been copied out.
        val coefficients = wavelet.decomposeCompact(sample, 0, 1, buffer1, 0, 1, length, 8)
        // Each detail band is copied into an otherwise zero buffer so that the inverse transform
        // rebuilds that band alone.
        buffer1.copy(coefficients.d(6), buffer2, coefficients.d(6))
        buffer1.copy(coefficients.d(5), buffer3, coefficients.d(5))
        wavelet.idwt(buffer2, 0, 1, buffer1, 0, 1, length, 6, buffer4)
        // buffer1 already holds the D6 reconstruction, so D5 is rebuilt into buffer2 instead;
        // buffer4 is the shared scratch space for both calls.
        wavelet.idwt(buffer3, 0, 1, buffer2, 0, 1, length, 5, buffer4)
        for (i in 0 until length) {
            buffer3[i] = (buffer1[i] + buffer2[i]).pow(2)
        }
        // Sorting by index is needed because linearInterpolate below treats the peak positions as
        // x values.
        val envelopeCandidates = buffer3.findPeaks(swidth = 256).sortedBy { it.index }

        // interpolate threshold and contours for the whole range of sample size
        for (i in 0 until length) {
            buffer4[i] = i.toDouble()
        }
        linearInterpolate(tLoc, tVal, buffer4, buffer1)
        val (envelopeLoc, envelopeVal) = envelopeCandidates.toLocPeaks()
        linearInterpolate(envelopeLoc, envelopeVal, buffer4, buffer2)

        // mask out the regions where the energy contour exceeds the threshold
        for (i in buffer3.indices) {
            // Mask value 1.0 keeps a sample and 0.0 drops it; the threshold peaks mid-window and
            // is 0 at both ends, so energy near the edges is almost always masked.
            buffer3[i] = if (buffer2[i] > buffer1[i]) 0.0 else 1.0
        }

        // get contour from the peaks of the positive half of the signal outside the masked regions
        for (i in 0 until length) {
            val v = sample[i]
            buffer1[i] = if (v >= 0.0) v else 0.0
        }
        // Zero anchors at both ends make the interpolated contour cover the whole window; a new
        // sort puts them in index order.
        val loContour = buffer1.findPeaks(0.000002, swidth = 200, reverse = false).sortedBy { it.index }.filter { buffer3[it.index] > 0.0 && it.value != 0.0 }.ratioFilter(0.5, 1.7) { it.value }.toMutableList().apply {
            add(IndexedValue(0, 0.0))
            add(IndexedValue(sample.size - 1, 0.0))
        }.sortedBy { it.index }
        val (loLoc, loVal) = loContour.toLocPeaks()
        // Fewer than ten peaks, anchors included, is too few to build a contour, so the simple
        // calculator fills the envelopes.
        if (loLoc.size < 10)
        {
            with(simpleNibpCalculator) {
                this@calculateEnvelopes.calculateEnvelopes()
            }
            return
        }
        // get contour from the peaks of the negative half of the signal outside the masked regions
        for (i in 0 until length) {
            val v = sample[i]
            buffer1[i] = if (v <= 0.0) v else 0.0
        }
        val upContour = buffer1.findPeaks(swidth = 200, reverse = true).sortedBy { it.index }.filter { buffer3[it.index] > 0.0 && it.value != 0.0 }.ratioFilter(0.5, 1.7) { it.value }.toMutableList().apply {
            add(IndexedValue(0, 0.0))
            add(IndexedValue(sample.size - 1, 0.0))
        }.sortedBy { it.index }
        val (upLoc, upVal) = upContour.toLocPeaks()

        // interpolate contours
        linearInterpolate(loLoc, loVal, buffer4, buffer1)
        linearInterpolate(upLoc, upVal, buffer4, buffer2)

        // add resulting contours
        for (i in buffer3.indices) {
            buffer3[i] = abs(buffer1[i]) + abs(buffer2[i])
        }

        // smooth the result
        buffer3.movavg(0, 1, buffer1, 0, 1, length, 600)

        // assign envelopes values into original data array respecting the offset
        val envelopeOffset = envelope.size - length
        for (i in buffer1.indices) {
            envelope[i + envelopeOffset] = buffer1[i].toFloat()
            roughEnvelope[i + envelopeOffset] = buffer1[i].toFloat()
        }
    }
}
