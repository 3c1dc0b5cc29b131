/*
 * Turns a detector's parameters into sample-based lengths and wavelets, then scans a trigger
 * signal beat by beat to locate each R peak and the QRS, S, T and P landmarks around it.
 * Calibration and detection share the same search chain and adapt the per-beat windows in
 * arrays.complexIntervalsTemp as weight-5 moving averages. Calibration only tunes these windows
 * and the QRS threshold maximum, while detection also builds numbered Complex objects, clamping
 * any rejected marker into order. The steps run in a fixed order because each search is anchored
 * on indices found earlier: R, QRS end, QRS onset, S, T, T edges, P, P edges. Reset clears the
 * detector state and rebuilds the base values.
 */
package vet.inpulse.sigproc.detector.internal

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import vet.inpulse.sigproc.detector.Complex
import vet.inpulse.sigproc.detector.ComplexDetector
import vet.inpulse.sigproc.ecg.MarkerType

// ─── Inicialización ──────────────────────────────────────────────────────────
internal fun _calculateWaveletSpecies(detector: ComplexDetector) {
    val sp = detector.params
    val fs = detector.samplingRate
    // The length spans plus or minus waveletQrsLim seconds plus a centre sample; for example, a
    // 0.5 s limit at 250 Hz gives 2*0.5*250+1 = 251 samples.
    val lwQrs = (2 * sp.waveletQrsLim * fs).toInt() + 1
    val lwPt = (2 * sp.waveletPtLim * fs).toInt() + 1
    // Each recorded length is the same value passed to _calculateWavelet, so a stored vector and
    // its recorded length always match.
    detector.cwt.waveletVectorQrsLen = lwQrs
    detector.cwt.waveletVectorPtLen = lwPt
    detector.cwt.waveletVectorQrs = _calculateWavelet(fs, sp.scaleQrs, lwQrs, sp.waveletQrsLim)
    detector.cwt.waveletVectorPt = _calculateWavelet(fs, sp.scalePt, lwPt, sp.waveletPtLim)
}

internal fun _generateBaseValues(detector: ComplexDetector) {
    // The wavelets are rebuilt first from the same params and sampling rate as the lengths below.
    _calculateWaveletSpecies(detector)
    val sp = detector.params
    val fs = detector.samplingRate
    // tc seconds expressed in samples; calibration passes this with arraysLen to floatArrayCpy
    // when it takes the derivative arrays.
    detector.mirrorLen = (sp.tc * fs).toInt()
    // After each beat the scan skips wQrs seconds of samples, so a single QRS crossing the
    // threshold is not handled twice.
    detector.nextComplexJumpLen = (fs * sp.wQrs).toInt()

    // Starting windows are fixed durations truncated to whole samples; at 250 Hz, RR is 100 and
    // WR_IQRS is 12, because 12.5 is truncated.
    detector.initialIntervals.run {
        RR = (fs * 0.4f).toInt()
        WR_IQRS = (0.05f * fs).toInt()
        WR_FQRS = (0.06f * fs).toInt()
        WFQRS_T = (0.10f * fs).toInt()
        WT_TI = (0.07f * fs).toInt()
        WT_TF = (0.06f * fs).toInt()
        WIQRS_P = (0.07f * fs).toInt()
        WP_IP = (0.06f * fs).toInt()
        WP_FP = (0.05f * fs).toInt()
        WR_S = (0.03f * fs).toInt()
    }
    // This is the search span, 0.08 s, handed to _limiarDetectorUpdate and _defRInv after a
    // threshold crossing.
    detector.overLimiarMaxDetecWindowLen = (0.08f * fs).toInt()
    // The P search starts 0.02 s before QRS onset and covers a 0.13 s window.
    detector.pDetecBackJumpLen = (0.02f * fs).toInt()
    detector.pDetecWindowLen = (0.13f * fs).toInt()
}

// ─── Loops principales ───────────────────────────────────────────────────────
internal fun _detectionCalibrate(input: FloatArray, detector: ComplexDetector, arrays: DetectionArrays) {
    // Calibration runs the full landmark chain without storing complexes, only to let the interval
    // windows and threshold.maxQrs settle. It reads the detector's own convolved and trigger
    // arrays and leaves the adapted windows in arrays.complexIntervalsTemp.
    arrays.complexIntervalsTemp.RR = detector.initialIntervals.RR
    val derConvQrs = floatArrayCpy(arrays.derConvolvedQrs, detector.mirrorLen, arrays.arraysLen)
    val derConvPt  = floatArrayCpy(arrays.derConvolvedPt,  detector.mirrorLen, arrays.arraysLen)
    // The threshold starts from the first entry of thresholdArray, and its maxQrs is raised by
    // _limiarDetectorUpdate as beats are found.
    val threshold  = ThresholdState(arrays.thresholdArray[0], arrays.thresholdArray)
    // Peso del promedio móvil de los intervalos
    val avg = 5
    var rt = 0
    // A value of 0 means no earlier beat yet, so the first beat does not update RR.
    var rant = 0

    var i = 0
    while (i < arrays.arraysLen) {
        // A beat is triggered once the trigger value exceeds 30% of the running maximum; with a
        // maximum of 10, any sample above 3 starts a search.
        if (detector.derConvolvedQrsSquaredAverage[i] > threshold.maxQrs * 0.3f) {
            val rId  = _limiarDetectorUpdate(i, arrays.arraysLen, detector.derConvolvedQrsSquaredAverage, threshold, detector.overLimiarMaxDetecWindowLen)
            val rInv = _defRInv(rId, detector.convolvedQrs, detector.overLimiarMaxDetecWindowLen, arrays.arraysLen)
            rt = _detR(detector.convolvedQrs, input, rInv.inverted, rInv.maxT, rInv.minT, arrays.arraysLen)
            // Each window update is (observed + 4*old)/5 with integer truncation; for example, an
            // old RR of 100 and a new interval of 120 give (120+400)/5 = 104.
            if (rant != 0) arrays.complexIntervalsTemp.RR = (rt - rant + (avg - 1) * arrays.complexIntervalsTemp.RR) / avg
            rant = rt
            rt = _detR(detector.convolvedQrs, input, rInv.inverted, rInv.maxT, rInv.minT, arrays.arraysLen)
            val rFqrs = _detFQRS(rt, detector.convolvedQrs, rInv.inverted, derConvQrs, arrays.complexIntervalsTemp.WR_FQRS, arrays.arraysLen)
            arrays.complexIntervalsTemp.WR_FQRS = (rFqrs - rt + (avg - 1) * arrays.complexIntervalsTemp.WR_FQRS) / avg
            val iqrs = _detIQRS(rInv.inverted, rt, detector.convolvedQrs, arrays.complexIntervalsTemp.WR_IQRS)
            arrays.complexIntervalsTemp.WR_IQRS = (rt - iqrs + (avg - 1) * arrays.complexIntervalsTemp.WR_IQRS) / avg
            val sId = _detS(rt, input, rInv.inverted, arrays.arraysLen, rFqrs)
            arrays.complexIntervalsTemp.WR_S = (sId - rt + (avg - 1) * arrays.complexIntervalsTemp.WR_S) / avg

            // w2 adds up the P widths, the P-to-onset gap, the onset-to-R gap and the current
            // R-to-QRS-end distance.
            val w2 = arrays.complexIntervalsTemp.WP_IP + arrays.complexIntervalsTemp.WP_FP + arrays.complexIntervalsTemp.WIQRS_P + arrays.complexIntervalsTemp.WR_IQRS + (rFqrs - rt)
            // What is left of RR after w2 is the span after QRS end in which T is searched; with
            // RR 200 and w2 60, that span is 140 samples.
            val wFqrsT0 = arrays.complexIntervalsTemp.RR - w2
            val invT = _defInvT(rFqrs, detector.convolvedPt, wFqrsT0, arrays.arraysLen)
            val t = _detT(invT.invertedT, invT.minT, invT.maxT, detector.convolvedPt, input, wFqrsT0, rFqrs, arrays.arraysLen, arrays.complexIntervalsTemp.WFQRS_T)
            arrays.complexIntervalsTemp.WFQRS_T = (t - rFqrs + (avg - 1) * arrays.complexIntervalsTemp.WFQRS_T) / avg
            val ti = _detTI(t, invT.invertedT, arrays.complexIntervalsTemp.WT_TI, detector.convolvedPt, rFqrs)
            arrays.complexIntervalsTemp.WT_TI = (t - ti + (avg - 1) * arrays.complexIntervalsTemp.WT_TI) / avg
            val tf = _detTF(invT.invertedT, arrays.complexIntervalsTemp.WT_TF, t, detector.convolvedPt, derConvPt, arrays.arraysLen)
            arrays.complexIntervalsTemp.WT_TF = (tf - t + (avg - 1) * arrays.complexIntervalsTemp.WT_TF) / avg

            // The P window opens pDetecBackJumpLen samples before the QRS onset just found.
            val invP = _defInvP(iqrs - detector.pDetecBackJumpLen, detector.pDetecWindowLen, detector.convolvedPt)
            val p = _detP(invP.invertedP, invP.minP, invP.maxP, detector.convolvedPt, input, iqrs, arrays.complexIntervalsTemp.WIQRS_P)
            arrays.complexIntervalsTemp.WIQRS_P = (iqrs - p + (avg - 1) * arrays.complexIntervalsTemp.WIQRS_P) / avg
            val pf = _detPF(invP.minP, invP.invertedP, detector.convolvedPt, iqrs, p, arrays.complexIntervalsTemp.WP_FP)
            arrays.complexIntervalsTemp.WP_FP = (pf - p + (avg - 1) * arrays.complexIntervalsTemp.WP_FP) / avg
            val pi = _detPI(invP.invertedP, p, detector.convolvedPt, arrays.complexIntervalsTemp.WP_IP, derConvPt)
            arrays.complexIntervalsTemp.WP_IP = (p - pi + (avg - 1) * arrays.complexIntervalsTemp.WP_IP) / avg
            // Scanning resumes nextComplexJumpLen past the later of R and the current index, and
            // the i++ below adds one more sample.
            i = max(rt, i) + detector.nextComplexJumpLen
        }
        i++
    }
    // The final running maximum is kept on the detector once the pass ends.
    detector.maxQrs = threshold.maxQrs
}

internal fun _detectionDetect(input: FloatArray, detector: ComplexDetector, arrays: DetectionArrays, markersFlags: Int): List<Complex> {
    // RR restarts at 0.4 s in samples here, rather than at the value calibration reached.
    arrays.complexIntervalsTemp.RR = (detector.samplingRate * 0.4f).toInt()
    // Derivatives are recomputed from the current convolved arrays with _diff, unlike calibration,
    // which copies them.
    val derConvQrs = _diff(arrays.convolvedQrs, arrays.arraysLen)
    val derConvPt  = _diff(arrays.convolvedPt,  arrays.arraysLen)
    val complexes  = ArrayList<Complex>()
    val threshold  = ThresholdState(arrays.thresholdArray[0], arrays.thresholdArray)
    // Peso del promedio móvil de los intervalos
    val avg = 5

    var rt = 0; var rant = 0; var complexNumber = 0
    // A landmark is computed when it is requested or when a requested later marker is anchored on
    // it; otherwise it stays 0 and its window is left unchanged.
    val flagR      = hasMarker(markersFlags, MarkerType.R)
    val flagIqrs   = hasMarker(markersFlags, MarkerType.QRS_INI)
    val flagFqrs   = hasMarker(markersFlags, MarkerType.QRS_END)
    val flagS      = hasMarker(markersFlags, MarkerType.S)
    val flagIt     = hasMarker(markersFlags, MarkerType.T_INI)
    val flagT      = hasMarker(markersFlags, MarkerType.T)
    val flagFt     = hasMarker(markersFlags, MarkerType.T_END)
    val flagIp     = hasMarker(markersFlags, MarkerType.P_INI)
    val flagP      = hasMarker(markersFlags, MarkerType.P)
    val flagFp     = hasMarker(markersFlags, MarkerType.P_END)

    var i = 0
    while (i < arrays.arraysLen) {
        if (arrays.derConvolvedQrsSquaredAverage[i] > threshold.maxQrs * 0.3f) {
            val rId  = _limiarDetectorUpdate(i, arrays.arraysLen, arrays.derConvolvedQrsSquaredAverage, threshold, detector.overLimiarMaxDetecWindowLen)
            val rInv = _defRInv(rId, arrays.convolvedQrs, detector.overLimiarMaxDetecWindowLen, arrays.arraysLen)
            rt = _detR(arrays.convolvedQrs, input, rInv.inverted, rInv.maxT, rInv.minT, arrays.arraysLen)
            // An R that is not later than the previous one is dropped without a Complex; the extra
            // +1 stands in for the i++ that continue skips.
            if (rt <= rant) {
                i = max(rt, i) + detector.nextComplexJumpLen + 1
                continue
            }
            // RR is updated from the previous beat to this one before rant is overwritten, as in
            // calibration; on the first beat rant is 0 and RR keeps its initial 0.4 s value.
            if (rant != 0) arrays.complexIntervalsTemp.RR = (rt - rant + (avg - 1) * arrays.complexIntervalsTemp.RR) / avg
            rant = rt
            // Numbers count accepted beats only, so skipped R candidates leave no gaps.
            val complex = Complex(complexNumber++)
            // Si un marcador es rechazado, se ajusta a su rango válido y se vuelve a fijar
            if (flagR && !complex.setMarker(MarkerType.R, rt)) complex.setMarker(MarkerType.R, arrays.arraysLen - 6)

            // QRS end is the anchor for S and all T searches, so it is computed whenever any of
            // those markers is requested.
            var fqrs = if (flagFqrs || flagS || flagIt || flagT || flagFt) {
                val v = _detFQRS(rt, arrays.convolvedQrs, rInv.inverted, derConvQrs, arrays.complexIntervalsTemp.WR_FQRS, arrays.arraysLen)
                arrays.complexIntervalsTemp.WR_FQRS = (v - rt + (avg - 1) * arrays.complexIntervalsTemp.WR_FQRS) / avg
                v
            } else 0
            if (flagFqrs && !complex.setMarker(MarkerType.QRS_END, fqrs)) {
                // A rejected QRS end lying within one sample of R is moved to R+2, capped at
                // arraysLen-5; otherwise the same value is set again.
                if (fqrs <= rt + 1) fqrs = min(rt + 2, arrays.arraysLen - 5)
                complex.setMarker(MarkerType.QRS_END, fqrs)
            }
            // QRS onset anchors the P search, so any P marker also forces this step.
            var iqrs = if (flagIqrs || flagIp || flagFp || flagP) {
                val v = _detIQRS(rInv.inverted, rt, arrays.convolvedQrs, arrays.complexIntervalsTemp.WR_IQRS)
                arrays.complexIntervalsTemp.WR_IQRS = (rt - v + (avg - 1) * arrays.complexIntervalsTemp.WR_IQRS) / avg
                v
            } else 0
            if (flagIqrs && !complex.setMarker(MarkerType.QRS_INI, iqrs)) {
                // A rejected onset at or after R is moved to one sample before R, but never below
                // index 3.
                if (iqrs >= rt) iqrs = max(rt - 1, 3)
                complex.setMarker(MarkerType.QRS_INI, iqrs)
            }
            var sId = 0
            if (flagS) {
                sId = _detS(rt, input, rInv.inverted, arrays.arraysLen, fqrs)
                arrays.complexIntervalsTemp.WR_S = (sId - rt + (avg - 1) * arrays.complexIntervalsTemp.WR_S) / avg
                if (!complex.setMarker(MarkerType.S, sId)) {
                    if (sId <= rt) sId = min(rt + 2, arrays.arraysLen - 5)
                    // When QRS end is tracked, S is pulled to just before it so the two stay in
                    // order.
                    if (flagFqrs && sId >= fqrs) sId = fqrs - 1
                    complex.setMarker(MarkerType.S, sId)
                }
            }

            var tInvT = false
            var t = if (flagT || flagIt || flagFt) {
                // The T search span uses the same RR minus w2 budget as calibration.
                val w2 = arrays.complexIntervalsTemp.WP_IP + arrays.complexIntervalsTemp.WP_FP + arrays.complexIntervalsTemp.WIQRS_P + arrays.complexIntervalsTemp.WR_IQRS + (fqrs - rt)
                val wFqrsT0 = arrays.complexIntervalsTemp.RR - w2
                val invT = _defInvT(fqrs, arrays.convolvedPt, wFqrsT0, arrays.arraysLen)
                tInvT = invT.invertedT
                val v = _detT(tInvT, invT.minT, invT.maxT, arrays.convolvedPt, input, wFqrsT0, fqrs, arrays.arraysLen, arrays.complexIntervalsTemp.WFQRS_T)
                arrays.complexIntervalsTemp.WFQRS_T = (v - fqrs + (avg - 1) * arrays.complexIntervalsTemp.WFQRS_T) / avg
                v
            } else 0
            // The clamps run in order: past QRS end, then past S, then a cap at arraysLen-2, and
            // the cap wins a conflict; with arraysLen 1000 and fqrs 998, t becomes 1000 and is
            // then capped at 998.
            if (flagT && !complex.setMarker(MarkerType.T, t)) {
                if (t <= fqrs + 1) t = fqrs + 2
                if (flagS && t <= sId) t = sId + 1
                if (t > arrays.arraysLen - 2) t = arrays.arraysLen - 2
                complex.setMarker(MarkerType.T, t)
            }
            if (flagIt) {
                // T onset and T end are searched from t after any clamping above, and use the
                // inversion flag found during the T search.
                val ti = _detTI(t, tInvT, arrays.complexIntervalsTemp.WT_TI, arrays.convolvedPt, fqrs)
                arrays.complexIntervalsTemp.WT_TI = (t - ti + (avg - 1) * arrays.complexIntervalsTemp.WT_TI) / avg
                if (!complex.setMarker(MarkerType.T_INI, ti)) {
                    var v = ti
                    // A rejected T onset is forced between QRS end and T, with the QRS end bound
                    // applied last.
                    if (v >= t) v = t - 1
                    if (v <= fqrs) v = fqrs + 1
                    complex.setMarker(MarkerType.T_INI, v)
                }
            }
            if (flagFt) {
                val tf = _detTF(tInvT, arrays.complexIntervalsTemp.WT_TF, t, arrays.convolvedPt, derConvPt, arrays.arraysLen)
                arrays.complexIntervalsTemp.WT_TF = (tf - t + (avg - 1) * arrays.complexIntervalsTemp.WT_TF) / avg
                if (!complex.setMarker(MarkerType.T_END, tf)) {
                    var v = tf
                    // A rejected T end is moved after T and kept inside the array.
                    if (v <= t) v = t + 1
                    if (v >= arrays.arraysLen) v = arrays.arraysLen - 1
                    complex.setMarker(MarkerType.T_END, v)
                }
            }

            // The inversion flag and minP from the P search are kept for the P end and P onset
            // steps.
            var pInvP = false
            var pMinP = 0
            var p = if (flagIp || flagP || flagFp) {
                val invP = _defInvP(iqrs - detector.pDetecBackJumpLen, detector.pDetecWindowLen, arrays.convolvedPt)
                pInvP = invP.invertedP
                pMinP = invP.minP
                val v = _detP(pInvP, invP.minP, invP.maxP, arrays.convolvedPt, input, iqrs, arrays.complexIntervalsTemp.WIQRS_P)
                arrays.complexIntervalsTemp.WIQRS_P = (iqrs - v + (avg - 1) * arrays.complexIntervalsTemp.WIQRS_P) / avg
                v
            } else 0
            if (flagP && !complex.setMarker(MarkerType.P, p)) {
                // A rejected P is placed at least two samples before QRS onset and never below
                // index 1.
                if (p >= iqrs - 1) p = iqrs - 2
                if (p <= 1) p = 1
                complex.setMarker(MarkerType.P, p)
            }
            if (flagFp) {
                val pf = _detPF(pMinP, pInvP, arrays.convolvedPt, iqrs, p, arrays.complexIntervalsTemp.WP_FP)
                arrays.complexIntervalsTemp.WP_FP = (pf - p + (avg - 1) * arrays.complexIntervalsTemp.WP_FP) / avg
                if (!complex.setMarker(MarkerType.P_END, pf)) {
                    var v = pf
                    // A rejected P end is put before QRS onset and then after P, and the P bound
                    // is applied last.
                    if (v >= iqrs) v = iqrs - 1
                    if (v <= p) v = p + 1
                    complex.setMarker(MarkerType.P_END, v)
                }
            }
            if (flagIp) {
                val pi = _detPI(pInvP, p, arrays.convolvedPt, arrays.complexIntervalsTemp.WP_IP, derConvPt)
                arrays.complexIntervalsTemp.WP_IP = (p - pi + (avg - 1) * arrays.complexIntervalsTemp.WP_IP) / avg
                if (!complex.setMarker(MarkerType.P_INI, pi)) {
                    var v = pi
                    // A rejected P onset is moved before P and floored at 0.
                    if (v >= p) v = p - 1
                    if (v < 0) v = 0
                    complex.setMarker(MarkerType.P_INI, v)
                }
            }
            complexes.add(complex)
            // Same skip as calibration, applied after a complex is stored.
            i = max(rt, i) + detector.nextComplexJumpLen
        }
        i++
    }
    return complexes
}

internal fun _calculateAverageDistancesToR(complexList: List<Complex>, markersFlags: Int): IntArray {
    // For each marker in cOrder order, aa sums the distances to R, and div starts at the list size
    // and loses one for each complex that cannot contribute.
    val aa = IntArray(9)
    val div = IntArray(9) { complexList.size }
    val cOrder = arrayOf(
        MarkerType.P_INI,
        MarkerType.P,
        MarkerType.P_END,
        MarkerType.QRS_INI,
        MarkerType.S,
        MarkerType.QRS_END,
        MarkerType.T_INI,
        MarkerType.T,
        MarkerType.T_END
    )
    for (complex in complexList) {
        val rid = complex.getMarker(MarkerType.R)?.sampleIndex
        if (rid == null) {
            // A complex without R cannot give any distance, so it lowers every divisor.
            for (j in 0 until 9) div[j]--
            continue
        }
        for (j in 0 until 9) {
            // Unrequested markers keep a sum of 0 and a full divisor, so their average is 0.
            if (hasMarker(markersFlags, cOrder[j])) {
                val value = complex.getMarker(cOrder[j])
                if (value != null) aa[j] += abs(rid - value.sampleIndex)
                else div[j]--
            }
        }
    }
    for (i in 0 until 9) {
        // The mean is an integer; distances 10 and 13 give 23/2 = 11. When the divisor has reached
        // 0, the sum is left as it is.
        if (div[i] > 0) aa[i] /= div[i]
    }
    return aa
}

internal fun _resetDetector(detector: ComplexDetector) {
    // The calibrated windows are zeroed and the cached arrays are emptied, so nothing from an
    // earlier signal remains.
    detector.calibratedIntervals.apply {
        WR_IQRS = 0; WR_FQRS = 0; WFQRS_T = 0; WT_TI = 0; WT_TF = 0
        WIQRS_P = 0; WP_IP = 0; WP_FP = 0; WR_S = 0; RR = 0
    }
    val sp = detector.params
    detector.cwt.ngpQrs = sp.ngpQrs
    detector.cwt.ngpPt = sp.ngpPt
    detector.cwt.waveletVectorQrs = FloatArray(0)
    detector.cwt.waveletVectorPt = FloatArray(0)
    detector.cwt.waveletVectorQrsLen = 0
    detector.cwt.waveletVectorPtLen = 0
    detector.convolvedQrs = FloatArray(0)
    detector.convolvedPt = FloatArray(0)
    detector.derConvolvedQrsSquaredAverage = FloatArray(0)
    detector.complexArraysLen = 0
    // Wavelets and sample lengths are regenerated from params, and the detector is then marked as
    // not calibrated.
    _generateBaseValues(detector)
    detector.calibrated = false
}
