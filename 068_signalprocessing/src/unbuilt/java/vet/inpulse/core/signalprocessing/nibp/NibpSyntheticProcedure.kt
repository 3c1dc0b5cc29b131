package vet.inpulse.core.signalprocessing.nibp

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

import vet.inpulse.core.models.record_data.NibpCuffSize
import vet.inpulse.core.signalprocessing.nibp.internal.TheoreticalEnvelopeCalculator
import vet.inpulse.math.Curves
import vet.inpulse.math.ExpCurve
import vet.inpulse.math.Sin3Curve
import vet.inpulse.math.Windowing
import vet.inpulse.math.asData
import vet.inpulse.math.fill
import vet.inpulse.math.linearInterpolate
import vet.inpulse.math.linspace
import vet.inpulse.math.nibpOnePumpOriginalBpm
import vet.inpulse.math.nibpOnePumpSignal
import vet.inpulse.math.rescaleInplace
import vet.inpulse.math.signalMultiplyInplace
import vet.inpulse.math.signalRepeat
import vet.inpulse.math.signalSumInplace
import vet.inpulse.math.signalSumInplaceRepeat
import vet.inpulse.math.smoothstep
import vet.inpulse.math.transformInplace

object NibpSyntheticProcedure {

    val humanCuffSin3Curve = Sin3Curve(270.6, 0.1328, -0.1968, 393.2, 0.6162, 1.112, 366.9, 0.6374, 4.082, 0.0)

    val peakCurve = ExpCurve(2.509, -3.766, 306.8, -0.004381, -309.3)

    /**
     * Generate simulated NIBP signal with given parameters
     * Parameters are slope in [mmHg/s] (usually negative, because the signal shall descend), start and end blood
     * pressure, signal BPM, cuff size, sampling rate and parameters of the curves and of the envelope.
     * The result consists of the cuff inflation curve, the peak curve (from inflation pressure to start pressure)
     * and the main deflation part with the oscillations.
     */
    fun generate(
        slope: Double = -8.0,
        startPressure: Double = 250.0,
        endPressure: Double = 30.0,
        targetBpm: Double = 60.0,
        cuffSize: NibpCuffSize = NibpCuffSize.HUMAN,
        samplingRate: Double = 600.0, // [Hz]
        peakSeconds: Double = 2.0,
        envelopeStart: Double = 0.3,
        envelopeStartMultiplier: Double = 0.2,
        envelopeEndMultiplier: Double = 0.4,
        envelopeMax: Double = 1.0
    ): DoubleArray {
        // Duration in seconds of the deflation part, e.g. (30 - 250) / -8 = 27.5 s; slope and the
        // pressure difference must share a sign or the signal size turns negative.
        val samples = (endPressure - startPressure) / slope // [s]

        // signal size
        val signalSize = (samplingRate * samples).toInt() // [samples]

        // the full theoretical envelope, applied to the repeated pump signal
        val fullTheoreticalEnvelope = fullTheoreticalEnvelope(
            signalSize, samplingRate, slope,
            envelopeStartMultiplier,
            envelopeEndMultiplier,
            (samplingRate * samples * envelopeStart).toInt()
        )
        // The envelope is scaled so its maximum equals envelopeMax, which sets the oscillation
        // amplitude before the pressure ramp is added.
        fullTheoreticalEnvelope.asData().rescaleInplace(envelopeMax)

        // A lower target BPM gives a ratio above 1, so one pump is stretched to more samples and
        // repeats less often.
        val bpmRatio = nibpOnePumpOriginalBpm / targetBpm
        val onePumpBpm = linearInterpolate(
            nibpOnePumpSignal,
            floor(nibpOnePumpSignal.size * bpmRatio).toInt()
        )

        // Starts at zero so the repeated pump, the envelope and the ramp are the only
        // contributions.
        val raw = DoubleArray(signalSize).asData()

        // add nibpOnePumpSignal (repeated)
        raw.signalRepeat(onePumpBpm.asData())

        // apply envelope
        raw.signalMultiplyInplace(fullTheoreticalEnvelope.asData())

        // add the pressure slope from the start to the end blood pressure
        val slopeSignal = linspace(signalSize, startPressure, endPressure).asData()
        // Added after the envelope multiplication so the ramp itself is not modulated by the
        // envelope.
        raw.signalSumInplaceRepeat(slopeSignal)

        val peak = Curves.generateCurve(
            0.0, peakSeconds, 1.0 / samplingRate, peakCurve)
        // The peak curve is shifted so its last sample equals raw[0], joining the peak to the
        // deflation part without a jump.
        val peakOffset = peak.last()
        peak.asData().transformInplace { it + raw[0] - peakOffset }

        // Every cuff size currently maps to the human inflation curve; a new enum value makes this
        // when fail to compile until it is handled.
        val cuffInflationCurve = when (cuffSize){
            NibpCuffSize.HUMAN,
            NibpCuffSize.NEONATE_1,
            NibpCuffSize.NEONATE_2,
            NibpCuffSize.NEONATE_3,
            NibpCuffSize.NEONATE_4,
            NibpCuffSize.NEONATE_5 -> humanCuffSin3Curve
        }

        // Inflation stops at the first sample above the peak start, so it ends at roughly the
        // level where the peak begins.
        val inflation = Curves.generateUntil(0.0, 1 / samplingRate, cuffInflationCurve){
            _, y -> y > peak[0]
        }

        // Order matters: inflation, then peak, then deflation form one continuous procedure.
        val procedure = buildList {
            addAll(inflation.asList())
            addAll(peak.asList())
            addAll(raw.data.asList())
        }

        return procedure.toDoubleArray()
    }

    /**
     *  Returns a full theoretical-looking (maybe different parameters and start and end, but I hope it's fine for now)
     *  envelope, rescaled to the maximum of 1.
     *
     *  Smoothstep and tapering are used to soften the starting and ending points.
     */
    private fun fullTheoreticalEnvelope(
        size: Int,
        samplingRate: Double,
        slope: Double,
        startMult: Double,
        endMult: Double,
        startOffset: Int
    ): DoubleArray {
        // get one period, theoretical envelope
        val theoreticalEnvelopeCalculator = TheoreticalEnvelopeCalculator(samplingRate.roundToInt())
        // The envelope calculator takes a positive slope, so the sign of the deflation slope is
        // dropped.
        val envelope = theoreticalEnvelopeCalculator.generateTheoreticalEnvelope(abs(slope).toFloat())

        // taper the edges of the envelope
        val window = Windowing.planckTaper(envelope.size, 0.10).data
        // The 10% Planck taper brings the envelope edges to zero so it blends into the baseline.
        envelope.asData().signalMultiplyInplace(window.asData())

        val raw = DoubleArray(size)
        // The smoothstep ramp is clipped to the array end so a late start offset or a long
        // envelope cannot write past it.
        raw.asData(
            startOffset,
            length = envelope.size
                .coerceAtMost(raw.size - startOffset)
        ).smoothstep() // do not overflow
        val endOffset = (startOffset + envelope.size).coerceAtMost(raw.size)
        // After the ramp the baseline stays at 1.0 until the end.
        raw.fill(endOffset, raw.size - endOffset, 1.0)

        // Baseline goes from 0..1 to startMult..endMult, e.g. 0.2 before the start offset rising
        // to 0.4.
        raw.asData().rescaleInplace(endMult - startMult)
        raw.asData().transformInplace { it + startMult }

        // The envelope sits on top of the baseline from the start offset; the final rescale sets
        // the maximum to 1.
        raw.asData(startOffset, length = raw.size - startOffset)
            .signalSumInplace(envelope.asData())
        raw.asData().rescaleInplace(1.0)

        return raw
    }

}
