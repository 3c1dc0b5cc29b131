/*
 * Calibration stores the processed reference signal, and later detection windows are cut from it
 * by offset. The class finds P, QRS and T markers and R-aligned averages in sampled signals. The
 * constructor validates the sampling rate and derives base lengths through _generateBaseValues.
 * calibrate must run first: it mirrors the signal, convolves it with the QRS and PT wavelet
 * vectors, differentiates, squares and smooths, then keeps trimmed copies and the calibrated
 * intervals. detect copies slices of those stored arrays at calRelativeIndex, so it reads
 * processed calibration data rather than processing the interval it is given. detectAverage and
 * getSignalAverage both run detect.
 */
package vet.inpulse.sigproc.detector

import kotlin.math.floor
import vet.inpulse.sigproc.detector.exceptions.DetectionInputOutOfBoundsException
import vet.inpulse.sigproc.detector.exceptions.FlatInputException
import vet.inpulse.sigproc.detector.exceptions.InputTooShortException
import vet.inpulse.sigproc.detector.exceptions.InvalidInputException
import vet.inpulse.sigproc.detector.exceptions.NotCalibratedException
import vet.inpulse.sigproc.detector.internal._conv2Inputs
import vet.inpulse.sigproc.detector.internal._diff
import vet.inpulse.sigproc.detector.internal._maxAbsValIndex
import vet.inpulse.sigproc.detector.internal._maxAverageVal
import vet.inpulse.sigproc.detector.internal._mirrorIn
import vet.inpulse.sigproc.detector.internal._movingAverageGain1k
import vet.inpulse.sigproc.detector.internal._shiftArray
import vet.inpulse.sigproc.detector.internal._square
import vet.inpulse.sigproc.detector.internal.floatArrayCpy
import vet.inpulse.sigproc.detector.internal.toBitmask
import vet.inpulse.sigproc.detector.internal.ComplexIntervals
import vet.inpulse.sigproc.detector.internal.Cwt
import vet.inpulse.sigproc.detector.internal.DetectionArrays
import vet.inpulse.sigproc.detector.internal._generateBaseValues
import vet.inpulse.sigproc.detector.internal._resetDetector
import vet.inpulse.sigproc.detector.internal._detectionCalibrate
import vet.inpulse.sigproc.detector.internal._detectionDetect
import vet.inpulse.sigproc.detector.internal._calculateAverageDistancesToR
import vet.inpulse.sigproc.ecg.MarkerType
import vet.inpulse.sigproc.ecg.Species

/**
 * Holds the per-species parameters and sampling rate that every derived length and wavelet in this
 * class is built from.
 */
class ComplexDetector(
    val params: SpeciesParams,
    val samplingRate: Int
) {
    /**
     * Takes the parameters from the species, so callers need not look them up.
     */
    constructor(species: Species, samplingRate: Int) : this(
        params = species.params,
        samplingRate = samplingRate
    )

    /**
     * Reads the flag that becomes true only at the end of a calibrate call that completes.
     */
    val isCalibrated: Boolean
        get() = calibrated

    init {
        // Kotlin runs init blocks and property initializers in textual order, so this check throws
        // before Cwt(params) and the base values are built.
        require(samplingRate > 0) { "Sampling rate must be greater than zero." }
    }

    /**
     * Passed into DetectionArrays during calibration.
     */
    internal val initialIntervals = ComplexIntervals()
    /**
     * Filled field by field at the end of calibrate and handed to every detect call; it is a val,
     * so it is updated in place rather than replaced.
     */
    internal val calibratedIntervals = ComplexIntervals()
    internal val cwt = Cwt(params)

    /**
     * calibrate uses this both as the minimum calibration length and as the size of the mirrored
     * prefix.
     */
    internal var mirrorLen: Int = 0
    internal var nextComplexJumpLen: Int = 0
    internal var pDetecBackJumpLen: Int = 0
    internal var pDetecWindowLen: Int = 0
    internal var overLimiarMaxDetecWindowLen: Int = 0
    internal var complexArraysLen: Int = 0
    /**
     * detect seeds its thresholdArray from this value, while calibrate seeds it from a value it
     * computes itself.
     */
    internal var maxQrs: Float = 0f

    /**
     * These three arrays hold n samples each: the calibration pipeline output with the mirrored
     * prefix removed.
     */
    internal var convolvedQrs: FloatArray = floatArrayOf()
    internal var convolvedPt: FloatArray = floatArrayOf()
    internal var derConvolvedQrsSquaredAverage: FloatArray = floatArrayOf()
    internal var calibrated: Boolean = false

    /**
     * This block must stay after the field declarations; a property declared later would be
     * re-initialised and overwrite what _generateBaseValues set.
     */
    init {
        _generateBaseValues(this)
    }

    // ================================================================== //
    //  Public API
    // ================================================================== //

    fun calibrate(calibrationSignal: FloatArray) {
        // Recalibrating first resets the detector, so state from an earlier calibration does not
        // leak into the new one.
        if (calibrated) _resetDetector(this)
        if (calibrationSignal.isEmpty()) throw InvalidInputException()
        if (mirrorLen > calibrationSignal.size) throw InputTooShortException()

        val arrays = DetectionArrays(initialIntervals)
        arrays.arraysLen = calibrationSignal.size
        val n = calibrationSignal.size
        val m = mirrorLen
        // Working buffers span n + m samples with the mirrored part first; for n = 1000 and m =
        // 100 they hold 1100 values, and floatArrayCpy(buf, m, n) keeps indices 100..1099.
        val len = n + m
        val mirrored = _mirrorIn(calibrationSignal, m)

        // -- QRS pipeline --
        val convolvedQrsBuf = _conv2Inputs(
            calibrationSignal, mirrored, cwt.waveletVectorQrs,
            n, m, cwt.waveletVectorQrsLen
        )
        // The shift runs before the trimmed copy is taken, so the stored convolvedQrs holds the
        // shifted values.
        _shiftArray(convolvedQrsBuf, cwt.ngpQrs, len)
        arrays.convolvedQrs = convolvedQrsBuf
        convolvedQrs = floatArrayCpy(convolvedQrsBuf, m, n)

        val derQrsBuf = _diff(convolvedQrsBuf, len)
        arrays.derConvolvedQrs = derQrsBuf

        val derQrsSquared = _square(derQrsBuf, len)
        // Window length is 0.02 × samplingRate, truncated: 500 Hz gives 10 samples and 250 Hz
        // gives 5. Below 50 Hz it becomes 0.
        val derQrsSqAvg = _movingAverageGain1k(derQrsSquared, (0.02f * samplingRate).toInt(), len)
        arrays.derConvolvedQrsSquaredAverage = derQrsSqAvg
        derConvolvedQrsSquaredAverage = floatArrayCpy(derQrsSqAvg, m, n)

        // -- PT pipeline --
        val convolvedPtBuf = _conv2Inputs(
            calibrationSignal, mirrored, cwt.waveletVectorPt,
            n, m, cwt.waveletVectorPtLen
        )
        _shiftArray(convolvedPtBuf, cwt.ngpPt, len)
        arrays.convolvedPt = convolvedPtBuf
        convolvedPt = floatArrayCpy(convolvedPtBuf, m, n)

        val derPt = _diff(convolvedPtBuf, len)
        arrays.derConvolvedPt = derPt

        // -- Max threshold estimation --
        val maxQrsTemp = _maxAverageVal(m, derQrsSqAvg, m, len, 0.001f, 200.0f)
        for (i in 0 until 10) arrays.thresholdArray[i] = maxQrsTemp

        // -- Core calibration --
        _detectionCalibrate(calibrationSignal, this, arrays)

        // -- Persist calibrated intervals --
        val temp = arrays.complexIntervalsTemp
        // Only these ten interval fields are carried over to detection.
        calibratedIntervals.apply {
            WR_IQRS = temp.WR_IQRS
            WR_FQRS = temp.WR_FQRS
            WFQRS_T = temp.WFQRS_T
            WT_TI = temp.WT_TI
            WT_TF = temp.WT_TF
            WIQRS_P = temp.WIQRS_P
            WP_IP = temp.WP_IP
            WP_FP = temp.WP_FP
            WR_S = temp.WR_S
            RR = temp.RR
        }

        // Sets the upper bound for detect windows: calRelativeIndex plus window length may not
        // exceed n.
        complexArraysLen = n
        calibrated = true
    }

    fun detect(
        detectionInterval: FloatArray,
        markers: Set<MarkerType>,
        calRelativeIndex: Int = 0
    ): List<Complex> {
        require(calRelativeIndex >= 0) { "calRelativeIndex must be >= 0" }
        if (!calibrated) throw NotCalibratedException()
        // A window must hold at least as many samples as there are marker types.
        if (detectionInterval.size < MarkerType.entries.size) throw InputTooShortException()
        // For example, with 1000 calibrated samples, an offset of 900 and a 200-sample window give
        // 1100 > 1000, so the call throws.
        if (calRelativeIndex + detectionInterval.size > complexArraysLen) {
            throw DetectionInputOutOfBoundsException()
        }

        val arrays = DetectionArrays(calibratedIntervals)
        arrays.arraysLen = detectionInterval.size
        arrays.convolvedQrs = floatArrayCpy(convolvedQrs, calRelativeIndex, detectionInterval.size)
        // The derivatives are recomputed over the slice. The squared average below is copied
        // instead, so it keeps the smoothing context of the full calibration run.
        arrays.derConvolvedQrs = _diff(arrays.convolvedQrs, detectionInterval.size)

        arrays.derConvolvedQrsSquaredAverage = floatArrayCpy(
            derConvolvedQrsSquaredAverage, calRelativeIndex, detectionInterval.size
        )
        arrays.convolvedPt = floatArrayCpy(convolvedPt, calRelativeIndex, detectionInterval.size)
        arrays.derConvolvedPt = _diff(arrays.convolvedPt, detectionInterval.size)

        for (i in 0 until 10) arrays.thresholdArray[i] = maxQrs

        // The requested markers travel as a bitmask. The convolved data comes from calibration,
        // while detectionInterval itself is passed on.
        return _detectionDetect(detectionInterval, this, arrays, markers.toBitmask())
    }

    /**
     * Builds one complex on an averaged beat. It runs detect with every marker to learn mean
     * distances to R, finds R as the largest absolute sample of the average, and searches for P
     * and T peaks inside distance-based windows. It then derives every boundary through chained
     * clamps that keep the markers strictly ordered and inside the array. Only the requested
     * markers are stored.
     */
    fun detectAverage(
        detectionInterval: FloatArray,
        intervalAverage: FloatArray,
        markers: Set<MarkerType>,
        calRelativeIndex: Int = 0
    ): Complex {
        if (!calibrated) throw NotCalibratedException()
        val avgLen = intervalAverage.size
        if (detectionInterval.size < MarkerType.entries.size) throw InputTooShortException()
        if (avgLen < MarkerType.entries.size) throw InputTooShortException()

        // Run full detection to get inter-wave distances
        val allMarkers = MarkerType.entries.toSet()
        val complexList = detect(detectionInterval, allMarkers, calRelativeIndex)
        // Indices 0–3 of ad are subtracted from R and indices 4–8 are added to it, so each entry
        // acts as a mean distance from R.
        val ad = _calculateAverageDistancesToR(complexList, allMarkers.toBitmask())

        // Estimate R from the average
        var rid = _maxAbsValIndex(intervalAverage, avgLen)
        // A negative index signals a flat average.
        if (rid < 0) throw FlatInputException()
        // Clamps R away from both ends so the markers around it still fit. With avgLen 100 and a
        // peak at 98, rid becomes 94. A peak below 4 becomes 5.
        if (rid > avgLen - 6) rid = avgLen - 6
        if (rid < 4) rid = 5

        // P wave
        var pi = if (rid - ad[0] > 0) rid - ad[0] else 0
        // The P search starts ad[0] before R and spans ad[0] − ad[3], capped at the array end.
        // With rid 50, ad[0] 30 and ad[3] 8, it scans indices 20..41.
        var length = if (ad[0] - ad[3] < avgLen - pi) ad[0] - ad[3] else avgLen - pi
        val fs = FloatArray(length.coerceAtLeast(0))
        for (i in fs.indices) fs[i] = intervalAverage[pi + i]
        var pid = pi + _maxAbsValIndex(fs, length.coerceAtLeast(0))

        // T wave
        var fqrs = if (avgLen - 3 > rid + ad[5]) rid + ad[5] else avgLen - 4
        length = if (ad[8] - ad[5] < avgLen - fqrs) ad[8] - ad[5] else avgLen - fqrs
        val fs1 = FloatArray(length.coerceAtLeast(0))
        for (i in fs1.indices) fs1[i] = intervalAverage[fqrs + i]
        var tid = fqrs + _maxAbsValIndex(fs1, length.coerceAtLeast(0))

        // Average shorter than the expected P-to-T span: place P and T by distance to R
        if (avgLen < ad[0] + ad[8]) {
            pid = if (rid - ad[0] > 0) rid - ad[0] else 0
            tid = if (avgLen - 2 > rid + ad[6]) rid + ad[6] else avgLen - 3
        }

        // Derive all marker positions
        pi = pid - (ad[0] - ad[1]); if (pi <= 0) pi = 0
        pid = if (pid > pi) pid else pi + 1; pid = if (pid < rid - 2) pid else rid - 3
        var pf = pid + (ad[1] - ad[2]); pf = if (pf > pid) pf else pid + 1; pf = if (pf < rid - 1) pf else rid - 2
        var iqrs = if (rid - ad[3] > 3) rid - ad[3] else 3; iqrs = if (iqrs > pf) iqrs else pf + 1; iqrs = if (iqrs < rid) iqrs else rid - 1
        var sid = if (avgLen - 4 > rid + ad[4]) rid + ad[4] else avgLen - 5; sid = if (sid > rid) sid else rid + 1; sid = if (sid < avgLen - 5) sid else avgLen - 5
        fqrs = if (rid + ad[5] != 0) rid + ad[5] else avgLen - 4; fqrs = if (fqrs > sid) fqrs else sid + 1; fqrs = if (fqrs < avgLen - 4) fqrs else avgLen - 4
        var tIni = tid - (ad[7] - ad[6]); tIni = if (tIni > sid) tIni else sid + 1; tIni = if (tIni < avgLen - 3) tIni else avgLen - 3
        tIni = if (tIni > fqrs) tIni else fqrs + 1
        tid = if (tid > tIni) tid else tIni + 1; tid = if (tid < avgLen - 2) tid else avgLen - 2
        var ft = tid + (ad[8] - ad[7]); ft = if (ft < avgLen - 1) ft else avgLen - 1; ft = if (ft > tid) ft else tid + 1; ft = if (ft < avgLen - 1) ft else avgLen - 1

        pi = if (pi < pid) pi else pid - 1

        // Store requested markers
        val result = Complex(0)
        if (MarkerType.P_INI in markers && !result.setMarker(MarkerType.P_INI, pi)) {
            pi = if (pi < avgLen - 10) pi else avgLen - 10; if (pi < 0) pi = 0
            result.setMarker(MarkerType.P_INI, pi)
        }
        if (MarkerType.P in markers && !result.setMarker(MarkerType.P, pid)) {
            pid = if (pid > pi) pid else pi + 1; pid = if (pid < avgLen - 9) pid else avgLen - 9
            result.setMarker(MarkerType.P, pid)
        }
        if (MarkerType.P_END in markers && !result.setMarker(MarkerType.P_END, pf)) {
            pf = if (pf > pid) pf else pid + 1; pf = if (pf < avgLen - 8) pf else avgLen - 8
            result.setMarker(MarkerType.P_END, pf)
        }
        if (MarkerType.QRS_INI in markers && !result.setMarker(MarkerType.QRS_INI, iqrs)) {
            iqrs = if (iqrs > pf) iqrs else pf + 1; iqrs = if (iqrs < avgLen - 7) iqrs else avgLen - 7
            result.setMarker(MarkerType.QRS_INI, iqrs)
        }
        if (MarkerType.R in markers && !result.setMarker(MarkerType.R, rid)) {
            rid = if (rid > iqrs) rid else iqrs + 1; rid = if (rid < avgLen - 6) rid else avgLen - 6
            result.setMarker(MarkerType.R, rid)
        }
        if (MarkerType.S in markers && !result.setMarker(MarkerType.S, sid)) {
            sid = if (sid > rid) sid else rid + 1; sid = if (sid < avgLen - 5) sid else avgLen - 5
            result.setMarker(MarkerType.S, sid)
        }
        if (MarkerType.QRS_END in markers && !result.setMarker(MarkerType.QRS_END, fqrs)) {
            fqrs = if (fqrs > sid) fqrs else sid + 1; fqrs = if (fqrs < avgLen - 4) fqrs else avgLen - 4
            result.setMarker(MarkerType.QRS_END, fqrs)
        }
        if (MarkerType.T_INI in markers && !result.setMarker(MarkerType.T_INI, tIni)) {
            tIni = if (tIni > fqrs) tIni else fqrs + 1; tIni = if (tIni < avgLen - 3) tIni else avgLen - 3
            result.setMarker(MarkerType.T_INI, tIni)
        }
        if (MarkerType.T in markers && !result.setMarker(MarkerType.T, tid)) {
            tid = if (tid > tIni) tid else tIni + 1; tid = if (tid < avgLen - 2) tid else avgLen - 2
            result.setMarker(MarkerType.T, tid)
        }
        if (MarkerType.T_END in markers && !result.setMarker(MarkerType.T_END, ft)) {
            ft = if (ft > tid) ft else tid + 1; ft = if (ft < avgLen - 1) ft else avgLen - 1
            result.setMarker(MarkerType.T_END, ft)
        }

        return result
    }

    /**
     * Detects R peaks on d2Interval and averages originalInterval around each one into a single
     * beat. Each R sits at 40 % of the output, with the rest following it. Both arrays are indexed
     * by the same R positions.
     */
    fun getSignalAverage(
        d2Interval: FloatArray,
        originalInterval: FloatArray,
        calRelativeIndex: Int = 0
    ): FloatArray {
        val complexList = detect(d2Interval, setOf(MarkerType.R), calRelativeIndex)
        var numberOfSignals = complexList.size
        if (numberOfSignals < 2) throw InvalidInputException()
        // Complexes without an R marker are dropped here, so rs can be shorter than
        // numberOfSignals.
        val rs = complexList.mapNotNull { it.getMarker(MarkerType.R)?.sampleIndex }.toIntArray()

        // Only two complexes: build the average from the single RR interval.
        if (rs.size == 2) {
            val rrInterval = rs[1] - rs[0]
            val minTime = floor(0.4 * rrInterval).toInt()
            val maxTime = floor(0.6 * rrInterval).toInt()
            val average = FloatArray(rrInterval)

            // A beat is skipped, and the divisor reduced, when its window would run past either
            // end of originalInterval.
            if (rs[0] >= minTime) {
                var k = minTime; var j = rs[0]
                while (j > rs[0] - floor(rrInterval * 0.4).toInt() && k >= 0) {
                    average[k] += originalInterval[j]; k--; j--
                }
                k = minTime + 1; j = rs[0] + 1
                while (j < rs[0] + floor(rrInterval * 0.6).toInt()) {
                    average[k] += originalInterval[j]; k++; j++
                }
            } else { numberOfSignals-- }

            if (rs[1] + maxTime < originalInterval.size) {
                var k = minTime; var j = rs[1]
                while (j > rs[1] - floor(rrInterval * 0.4).toInt() && k >= 0) {
                    average[k] += originalInterval[j]; k--; j--
                }
                k = minTime + 1; j = rs[1] + 1
                while (j < rs[1] + floor(rrInterval * 0.6).toInt()) {
                    average[k] += originalInterval[j]; k++; j++
                }
            } else { numberOfSignals-- }

            if (numberOfSignals == 0) throw InputTooShortException()
            for (i in 0 until rrInterval) average[i] /= numberOfSignals.toFloat()
            return average
        }

        // More than two: average RR interval = mean of (R[n] - R[n-1])
        var rrIntervalAv = 0; var prevR = 0
        for (i in rs.indices) {
            // Skipping prevR == 0 leaves out the first peak, so only gaps are summed. For rs =
            // [100, 500, 950] the sum is 850 and the rounded mean is 425.
            if (prevR != 0) rrIntervalAv += rs[i] - prevR
            prevR = rs[i]
        }
        rrIntervalAv = Math.rint(rrIntervalAv.toDouble() / (rs.size - 1)).toInt()

        // Maximum valid radius: max (R[n+1]-R[n-1])/2
        var rrIntervalMax = 0
        // Each candidate is half the span between the neighbours of a peak, ignored once it
        // reaches twice the mean. For the same rs, (950 − 100)/2 = 425, which sets the output
        // length and puts R at floor(0.4 × 425) = 170.
        for (i in 0 until rs.size - 2) {
            val c = (rs[i + 2] - rs[i]) / 2
            if (c > rrIntervalMax && c < 2 * rrIntervalAv) rrIntervalMax = c
        }
        if (rrIntervalMax == 0) rrIntervalMax = rrIntervalAv

        val minTime = floor(0.4 * rrIntervalMax).toInt()
        val average = FloatArray(rrIntervalMax)

        // First interval
        val rr0 = rs[1] - rs[0]
        // The first beat uses its own gap to the next peak and is included only if both sides fit
        // and the gap is under twice the mean.
        if (rs[0] - floor(rr0 * 0.4).toInt() > 0 &&
            floor(rr0 * 0.6).toInt() + rs[0] < originalInterval.size &&
            rr0 < 2 * rrIntervalAv
        ) {
            var k = minTime; var j = rs[0]
            while (j > rs[0] - floor(rr0 * 0.4).toInt() && k >= 0) {
                average[k] = originalInterval[j]; k--; j--
            }
            k = minTime + 1; j = rs[0] + 1
            while (j < rs[0] + floor(rr0 * 0.6).toInt() && k < rrIntervalMax) {
                average[k] = originalInterval[j]; k++; j++
            }
        } else { numberOfSignals-- }

        // Intermediate intervals
        for (i in 1 until rs.size - 1) {
            // Intermediate beats use half the span between their neighbours. The k bounds stop
            // writes outside the output.
            val rrI = (rs[i + 1] - rs[i - 1]) / 2
            var k = minTime; var j = rs[i]
            while (j > rs[i] - floor(rrI * 0.4).toInt() && k >= 0 && j >= 0) {
                average[k] += originalInterval[j]; k--; j--
            }
            k = minTime + 1; j = rs[i] + 1
            while (j < rs[i] + floor(rrI * 0.6).toInt() && k < rrIntervalMax) {
                average[k] += originalInterval[j]; k++; j++
            }
        }

        // Last interval
        val rrLast = rs[rs.size - 1] - rs[rs.size - 2]
        // The last beat uses its gap to the previous peak and is skipped when its forward part
        // passes the end.
        if (rs[rs.size - 1] + floor(0.6 * rrLast).toInt() < originalInterval.size) {
            var k = minTime; var j = rs[rs.size - 1]
            while (j > rs[rs.size - 1] - floor(rrLast * 0.4).toInt() && k >= 0) {
                average[k] += originalInterval[j]; k--; j--
            }
            k = minTime + 1; j = rs[rs.size - 1] + 1
            while (j < rs[rs.size - 1] + floor(rrLast * 0.6).toInt() && k < rrIntervalMax) {
                average[k] += originalInterval[j]; k++; j++
            }
        } else { numberOfSignals-- }

        // Divides by the number of beats that remained after the skips above.
        for (i in 0 until rrIntervalMax) average[i] /= numberOfSignals.toFloat()
        return average
    }
}
