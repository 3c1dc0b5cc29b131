/*
 * Derives one ECG lead's morphology measurements from six sample-index markers over a FloatArray
 * signal, and keeps two public state flows, markers and parameters, in step with them. Each marker
 * and each settable reference or peak lives in its own MutableStateFlow. The init block launches
 * collectors in scope that recompute durations, peaks, baseline, QT/QTc and the T integral
 * whenever the markers they depend on change, and two aggregate collectors copy every private flow
 * into the markers and parameters snapshots. updateMarker clamps an index and pushes neighbouring
 * markers so that at least two samples stay between them, while updateParameter overwrites one
 * base value and lets the combined amplitude flows follow. The restored-state setup in init must
 * run before any collector is launched.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration

import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import vet.inpulse.app.shared.analysis.qtc.QtcCalculatorAlgorithm
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.shared.utils.signal.getIndexFromMaximumValueFromReference
import vet.inpulse.app.shared.utils.signal.getIndexFromMinimumValueFromReference
import vet.inpulse.app.shared.utils.signal.getMaximumAbsoluteValue
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.app.shared.utils.signal.timeintegration.calculateDiscreteTimeIntegration
import vet.inpulse.shared.log.LoggerInterface

/**
 * Implementation of the [EcgMorphologyAnalysisLeadManager] interface.
 *
 * Manages the morphology analysis for a single ECG lead, including:
 * - Marker position updates and constraint enforcement
 * - Calculation of morphological parameters
 * - Coordination between markers and parameters
 *
 * The manager performs calculations when marker positions change:
 * - P wave: amplitude, duration
 * - PQ interval, PQ segment and baseline
 * - QRS complex: duration, amplitudes (Q, R, S)
 * - ST segment: duration, deviation
 * - T wave: amplitude, duration
 * - QT and QTc intervals
 * - T wave integral
 *
 * @property data The ECG signal data array
 * @property samplingFrequency Sampling frequency in Hz
 * @property scope Coroutine scope for asynchronous operations
 * @property previousRr List of previous RR intervals for QTc calculation
 * @property qtcCalculatorAlgorithm Algorithm for QTc calculation
 */
class EcgMorphologyAnalysisLeadManagerImpl(
    private val data: FloatArray,
    private val samplingFrequency: Float,
    private val scope: CoroutineScope,
    private val previousRr: List<Float>,
    private val qtcCalculatorAlgorithm: QtcCalculatorAlgorithm,
    markersIndexes: EcgMorphologyMarkersIndexes,
    parametersMap: EcgMorphologyParameters? = null,
) : EcgMorphologyAnalysisLeadManager {
    private val logger: LoggerInterface = analysisLogModule.getLogger(this::class)

    /**
     * Public snapshot of the six indexes. In this class it is written only by the aggregate marker
     * collector, and nothing here reads it back into the private marker flows.
     */
    override val markers: MutableStateFlow<EcgMorphologyMarkersIndexes> = MutableStateFlow(markersIndexes)
    /**
     * Starts from the restored parameters or from EcgMorphologyParameters.empty(), then is
     * rewritten as a whole by the aggregate parameter collector.
     */
    override val parameters: MutableStateFlow<EcgMorphologyParameters> = MutableStateFlow(parametersMap ?: EcgMorphologyParameters.empty())
    /**
     * Upper bound used when clamping marker positions in updateMarker.
     */
    private val lastIndex = data.lastIndex

    /**
     * Marker positions as sample indexes into data. Each is 0 until initializeMarkersFromMap or
     * updateMarker sets it, and the collectors index data with them directly, so they must stay
     * within 0..lastIndex.
     */
    private val pInit = MutableStateFlow(0)
    private val pEnd = MutableStateFlow(0)
    private val qrsInit = MutableStateFlow(0)
    private val qrsEnd = MutableStateFlow(0)
    private val tInit = MutableStateFlow(0)
    private val tEnd = MutableStateFlow(0)

    /**
     * Durations in milliseconds, filled by getDuration from pairs of markers; qtcInterval comes
     * from calculateQTc instead.
     */
    private val pDuration = MutableStateFlow(0f)
    private val pqInterval = MutableStateFlow(0f)
    private val pqSegment = MutableStateFlow(0f)
    private val qrsDuration = MutableStateFlow(0f)
    private val qtInterval = MutableStateFlow(0f)
    private val qtcInterval = MutableStateFlow(0f)
    private val stSegment = MutableStateFlow(0f)
    private val tDuration = MutableStateFlow(0f)

    /**
     * Each amplitude is derived as peak minus its reference and is started eagerly in scope with
     * 0f, so it follows the latest of both inputs even when nobody collects it; e.g. a pPeak of
     * 0.35 and a pRef of 0.05 give a pAmp of 0.3.
     */
    private val pRef = MutableStateFlow(0f)
    private val pPeak = MutableStateFlow(0f)
    private val pAmp: StateFlow<Float> = combine(pPeak, pRef) { peak, ref -> peak - ref }.stateIn(scope, SharingStarted.Eagerly, 0f)

    private val qrsRef = MutableStateFlow(0f)
    private val qPeak = MutableStateFlow(0f)
    private val qAmp: StateFlow<Float> = combine(qPeak, qrsRef) { peak, ref -> peak - ref }.stateIn(scope, SharingStarted.Eagerly, 0f)
    private val rPeak = MutableStateFlow(0f)
    private val rAmp: StateFlow<Float> = combine(rPeak, qrsRef) { peak, ref -> peak - ref }.stateIn(scope, SharingStarted.Eagerly, 0f)
    private val sPeak = MutableStateFlow(0f)
    private val sAmp: StateFlow<Float> = combine(sPeak, qrsRef) { peak, ref -> peak - ref }.stateIn(scope, SharingStarted.Eagerly, 0f)

    private val tRef = MutableStateFlow(0f)
    private val tPeak = MutableStateFlow(0f)
    private val tAmp: StateFlow<Float> = combine(tPeak, tRef) { peak, ref -> peak - ref }.stateIn(scope, SharingStarted.Eagerly, 0f)

    /**
     * baseline is the mean signal over pEnd..qrsInit and stPeak is the sample at qrsEnd, so stGap
     * is their difference; e.g. a stPeak of 0.12 with a baseline of 0.02 gives 0.1.
     */
    private val baseline = MutableStateFlow(0f)
    private val stPeak = MutableStateFlow(0f)
    private val stGap: StateFlow<Float> = combine(stPeak, baseline) { peak, base -> peak - base }.stateIn(scope, SharingStarted.Eagerly, 0f)

    /**
     * Area of the T wave against tRef, recomputed from tInit, tEnd and tRef. It can also be set
     * directly through updateParameter, and that value holds until one of those inputs changes.
     */
    private val tIntegral = MutableStateFlow(0f)

    /**
     * Restored parameters already hold what the initial markers give, user edits included, so the
     * collectors below skip their first emission, which carries only those initial markers.
     */
    private val skippedEmissions = if (parametersMap != null) 1 else 0

    /**
     * Restored values are written before any collector is launched, so the first value each
     * collector sees is the restored one, which is what skippedEmissions drops.
     */
    init {
        initializeMarkersFromMap(markersIndexes)
        if (parametersMap != null) {
            initializeParametersFromMap(parametersMap)
        }

        // References and the ST peak are plain samples at a marker; e.g. moving qrsInit to 240
        // sets qrsRef to data[240], which in turn refreshes qAmp, rAmp and sAmp.
        pInit.collectInScope { index -> pRef.update { data[index] } }
        qrsInit.collectInScope { index -> qrsRef.update { data[index] } }
        qrsEnd.collectInScope { index -> stPeak.update { data[index] } }
        tEnd.collectInScope { index -> tRef.update { data[index] } }

        // pRef.value is read as a snapshot rather than combined, so setting P_REF alone changes
        // pAmp but does not recompute pPeak; the peak is redone only when pInit or pEnd moves.
        pInit.combineAndCollectInScope(pEnd) { init, end ->
            logger.d { "Updating P duration, peak and amplitude with init $init and end $end" }
            pDuration.update { getDuration(init, end) }
            pPeak.update { data.getMaximumAbsoluteValue(init, end, pRef.value) }
        }
        pInit.combineAndCollectInScope(qrsInit) { init, end -> pqInterval.update { getDuration(init, end) } }
        pEnd.combineAndCollectInScope(qrsInit) { init, end ->
            pqSegment.update { getDuration(init, end) }
            // The PQ segment and the baseline share the same pEnd..qrsInit span.
            baseline.update { getBaseline(init, end) }
        }
        // All three QRS peaks read qrsRef.value, so a new QRS_REF from updateParameter moves the
        // amplitudes but not the chosen peak samples until qrsInit or qrsEnd moves.
        qrsInit.combineAndCollectInScope(qrsEnd) { init, end ->
            qrsDuration.update { getDuration(init, end) }
            qPeak.update { getPeakQ(init, end) }
            rPeak.update { getPeakR(init, end) }
            sPeak.update { getPeakS(init, end) }
        }
        // QT runs from qrsInit to tEnd, and QTc is recomputed from it in the same step, so the two
        // stay paired.
        qrsInit.combineAndCollectInScope(tEnd) { init, end ->
            val qt = getDuration(init, end)
            qtInterval.update { qt }
            qtcInterval.update { calculateQTc(qt) }
        }
        qrsEnd.combineAndCollectInScope(tInit) { init, end -> stSegment.update { getDuration(init, end) } }
        tInit.combineAndCollectInScope(tEnd) { init, end ->
            tDuration.update { getDuration(init, end) }
            tPeak.update { data.getMaximumAbsoluteValue(init, end, tRef.value) }
        }
        // Unlike the peaks, the T integral takes tRef as a third combined input, so changing T_REF
        // directly recomputes it.
        tInit.combineAndCollectInScope(tEnd, tRef) { init, end, ref -> tIntegral.update { getIntegralOfT(init, end, ref) } }

        // The aggregate collectors are launched last, after all the per-value collectors.
        combineAndCollectMarkersToUpdateMap()
        combineAndCollectParametersToUpdateMap()
    }

    /**
     * Mirrors the six private marker flows into markers; copy keeps any other fields of the
     * current snapshot.
     */
    private fun combineAndCollectMarkersToUpdateMap() {
        scope.launch {
            combineAndCollect(
                pInit,
                pEnd,
                qrsInit,
                qrsEnd,
                tInit,
                tEnd,
            ) { pInitIndex, pEndIndex, qrsInitIndex, qrsEndIndex, tInitIndex, tEndIndex ->
                markers.update {
                    it.copy(
                        pInit = pInitIndex,
                        pEnd = pEndIndex,
                        qrsInit = qrsInitIndex,
                        qrsEnd = qrsEndIndex,
                        tInit = tInitIndex,
                        tEnd = tEndIndex,
                    )
                }
            }
        }
    }

    /**
     * Inputs are grouped because the typed combine overloads take at most five flows. Each group
     * packs its values into a positional list that the final copy unpacks by index, so the list
     * order here and the indexes below must be changed together.
     */
    private fun combineAndCollectParametersToUpdateMap() {
        scope.launch {
            val pParameters = combine(pDuration, pPeak, pAmp, pRef) { duration, peak, amp, ref ->
                listOf(duration, peak, amp, ref)
            }
            val qPeakAndAmp = combine(qPeak, qAmp) { peak, amp -> peak to amp }
            val rPeakAndAmp = combine(rPeak, rAmp) { peak, amp -> peak to amp }
            val sPeakAndAmp = combine(sPeak, sAmp) { peak, amp -> peak to amp }
            // Q, R and S are first paired as peak to amplitude so the QRS group fits in five
            // inputs. Its list holds duration, Q peak, Q amp, R peak, R amp, S peak, S amp, then
            // qrsRef.
            val qrsParameters = combine(qrsDuration, qPeakAndAmp, rPeakAndAmp, sPeakAndAmp, qrsRef) { duration, q, r, s, ref ->
                listOf(duration, q.first, q.second, r.first, r.second, s.first, s.second, ref)
            }
            val tParameters = combine(tDuration, tPeak, tAmp, tRef) { duration, peak, amp, ref ->
                listOf(duration, peak, amp, ref)
            }
            val otherDurationParameters = combine(pqInterval, pqSegment, qtInterval, qtcInterval, stSegment) { pq, pqSeg, qt, qtc, st ->
                listOf(pq, pqSeg, qt, qtc, st)
            }
            val otherParameters = combine(stPeak, stGap, baseline, tIntegral) { peak, gap, base, integral ->
                listOf(peak, gap, base, integral)
            }

            // Unlike the per-value collectors, this one drops no emission, so parameters is
            // rewritten right away from the private flows. When a map was given, those flows
            // already hold the restored values.
            combineAndCollect(
                pParameters,
                qrsParameters,
                tParameters,
                otherDurationParameters,
                otherParameters,
            ) { p, qrs, t, durations, others ->
                parameters.update {
                    it.copy(
                        pDuration = p[0],
                        pPeak = p[1],
                        pAmp = p[2],
                        pRef = p[3],
                        qrsDuration = qrs[0],
                        qPeak = qrs[1],
                        qAmp = qrs[2],
                        rPeak = qrs[3],
                        rAmp = qrs[4],
                        sPeak = qrs[5],
                        sAmp = qrs[6],
                        qrsRef = qrs[7],
                        tDuration = t[0],
                        tPeak = t[1],
                        tAmp = t[2],
                        tRef = t[3],
                        pqInterval = durations[0],
                        pqSegment = durations[1],
                        qtInterval = durations[2],
                        qtcInterval = durations[3],
                        stSegment = durations[4],
                        stPeak = others[0],
                        stGap = others[1],
                        baseline = others[2],
                        tIntegral = others[3],
                    )
                }
            }
        }
    }

    /**
     * An index of -1 means unset and leaves that marker at 0. Any other value is taken as it is,
     * without the clamping and spacing that updateMarker applies.
     */
    private fun initializeMarkersFromMap(markersIndexes: EcgMorphologyMarkersIndexes) {
        val defaultValue = -1
        tEnd.update { markersIndexes.tEnd.takeIf { it != defaultValue } ?: it }
        tInit.update { markersIndexes.tInit.takeIf { it != defaultValue } ?: it }
        qrsEnd.update { markersIndexes.qrsEnd.takeIf { it != defaultValue } ?: it }
        qrsInit.update { markersIndexes.qrsInit.takeIf { it != defaultValue } ?: it }
        pEnd.update { markersIndexes.pEnd.takeIf { it != defaultValue } ?: it }
        pInit.update { markersIndexes.pInit.takeIf { it != defaultValue } ?: it }
    }

    /**
     * Restores only base values and durations. The amplitudes and stGap are not set here because
     * their combined flows rebuild them from the restored peaks and references.
     */
    private fun initializeParametersFromMap(parametersMap: EcgMorphologyParameters) {
        baseline.update { parametersMap.baseline }
        pRef.update { parametersMap.pRef }
        qrsRef.update { parametersMap.qrsRef }
        tRef.update { parametersMap.tRef }
        pDuration.update { parametersMap.pDuration }
        pqInterval.update { parametersMap.pqInterval }
        pqSegment.update { parametersMap.pqSegment }
        qrsDuration.update { parametersMap.qrsDuration }
        qtInterval.update { parametersMap.qtInterval }
        qtcInterval.update { parametersMap.qtcInterval }
        stSegment.update { parametersMap.stSegment }
        tDuration.update { parametersMap.tDuration }
        tIntegral.update { parametersMap.tIntegral }
        pPeak.update { parametersMap.pPeak }
        qPeak.update { parametersMap.qPeak }
        rPeak.update { parametersMap.rPeak }
        sPeak.update { parametersMap.sPeak }
        tPeak.update { parametersMap.tPeak }
        stPeak.update { parametersMap.stPeak }
    }

    /**
     * Clamps the index so that each marker keeps room for the ones before and after it. It then
     * recursively pushes any neighbour that is now closer than two samples, which can cascade
     * along the chain from P to T.
     */
    override fun updateMarker(marker: EcgMorphologyComplexMarkerType, index: Int) {
        val minGapOfIndexes = 2
        // Each marker keeps two samples below it per earlier marker and two above it per later
        // marker; e.g. with a lastIndex of 999, six entries and a marker of order 2, the range is
        // 4..993.
        val minIndex = minGapOfIndexes * marker.order
        val maxIndex = lastIndex - (EcgMorphologyComplexMarkerType.entries.lastIndex - marker.order) * minGapOfIndexes

        val normalizedIndex = index.coerceIn(minIndex, maxIndex)

        when (marker) {
            EcgMorphologyComplexMarkerType.P_INIT -> {
                pInit.update { normalizedIndex }
                // For example, moving P_INIT to 300 while pEnd is 301 calls updateMarker(P_END,
                // 302), which then checks qrsInit in turn.
                if (normalizedIndex > pEnd.value - minGapOfIndexes) {
                    updateMarker(EcgMorphologyComplexMarkerType.P_END, normalizedIndex + minGapOfIndexes)
                }
            }
            EcgMorphologyComplexMarkerType.P_END -> {
                pEnd.update { normalizedIndex }
                // Pushing backwards mirrors the forward case: the earlier marker is set two
                // samples before this one.
                if (normalizedIndex < pInit.value + minGapOfIndexes) {
                    updateMarker(EcgMorphologyComplexMarkerType.P_INIT, normalizedIndex - minGapOfIndexes)
                }
                if (normalizedIndex > qrsInit.value - minGapOfIndexes) {
                    updateMarker(EcgMorphologyComplexMarkerType.QRS_INIT, normalizedIndex + minGapOfIndexes)
                }
            }
            EcgMorphologyComplexMarkerType.QRS_INIT -> {
                qrsInit.update { normalizedIndex }
                if (normalizedIndex < pEnd.value + minGapOfIndexes) {
                    updateMarker(EcgMorphologyComplexMarkerType.P_END, normalizedIndex - minGapOfIndexes)
                }
                if (normalizedIndex > qrsEnd.value - minGapOfIndexes) {
                    updateMarker(EcgMorphologyComplexMarkerType.QRS_END, normalizedIndex + minGapOfIndexes)
                }
            }
            EcgMorphologyComplexMarkerType.QRS_END -> {
                qrsEnd.update { normalizedIndex }
                if (normalizedIndex < qrsInit.value + minGapOfIndexes) {
                    updateMarker(EcgMorphologyComplexMarkerType.QRS_INIT, normalizedIndex - minGapOfIndexes)
                }
                if (normalizedIndex > tInit.value - minGapOfIndexes) {
                    updateMarker(EcgMorphologyComplexMarkerType.T_INIT, normalizedIndex + minGapOfIndexes)
                }
            }
            EcgMorphologyComplexMarkerType.T_INIT -> {
                tInit.update { normalizedIndex }
                if (normalizedIndex < qrsEnd.value + minGapOfIndexes) {
                    updateMarker(EcgMorphologyComplexMarkerType.QRS_END, normalizedIndex - minGapOfIndexes)
                }
                if (normalizedIndex > tEnd.value - minGapOfIndexes) {
                    updateMarker(EcgMorphologyComplexMarkerType.T_END, normalizedIndex + minGapOfIndexes)
                }
            }
            EcgMorphologyComplexMarkerType.T_END -> {
                tEnd.update { normalizedIndex }
                if (normalizedIndex < tInit.value + minGapOfIndexes) {
                    updateMarker(EcgMorphologyComplexMarkerType.T_INIT, normalizedIndex - minGapOfIndexes)
                }
            }
        }
    }

    /**
     * Only base values can be set here. Durations, QT, QTc and the derived amplitudes are
     * computed, so their types throw IllegalArgumentException. A value set here holds until a
     * marker it depends on moves and its collector recomputes it.
     */
    override fun updateParameter(parameter: EcgMorphologyComplexParameterType, value: Float) {
        when (parameter) {
            EcgMorphologyComplexParameterType.P_PEAK -> pPeak.update { value }
            EcgMorphologyComplexParameterType.P_REF -> pRef.update { value }
            EcgMorphologyComplexParameterType.Q_PEAK -> qPeak.update { value }
            EcgMorphologyComplexParameterType.R_PEAK -> rPeak.update { value }
            EcgMorphologyComplexParameterType.S_PEAK -> sPeak.update { value }
            EcgMorphologyComplexParameterType.QRS_REF -> qrsRef.update { value }
            EcgMorphologyComplexParameterType.T_PEAK -> tPeak.update { value }
            EcgMorphologyComplexParameterType.T_REF -> tRef.update { value }
            EcgMorphologyComplexParameterType.ST_PEAK -> stPeak.update { value }
            EcgMorphologyComplexParameterType.BASELINE -> baseline.update { value }
            EcgMorphologyComplexParameterType.T_INTEGRAL -> tIntegral.update { value }
            else -> throw IllegalArgumentException("Cannot update this parameter type directly")
        }
    }

    /**
     * Converts a signed sample count to milliseconds with microsecond resolution; e.g. if 50
     * samples map to 100 ms, inWholeMicroseconds gives 100000 and the result is 100.0. A reversed
     * pair yields a negative value.
     */
    internal fun getDuration(init: Int, end: Int): Float {
        return (end - init).getSampleIndexToDuration().inWholeMicroseconds / 1000f
    }

    /**
     * Passes QT in milliseconds, together with the previousRr list given at construction, to the
     * selected algorithm.
     */
    internal fun calculateQTc(qt: Float): Float {
        return qtcCalculatorAlgorithm.algorithm.calculateQtc(qt, previousRr)
    }

    /**
     * Mean of the samples from init to end inclusive, found by scanning the whole array with
     * filterIndexed; e.g. in-range samples of 0.1, 0.2 and 0.3 give 0.2.
     */
    internal fun getBaseline(init: Int, end: Int, data: FloatArray = this.data): Float {
        return data.filterIndexed { index, _ ->
            index in init..end
        }.average().toFloat()
    }

    /**
     * The amplitude helpers take ref and data explicitly and subtract ref from the peak that their
     * private counterpart picks.
     */
    internal fun getAmplitudeQ(init: Int, end: Int, ref: Float, data: FloatArray = this.data): Float {
        return getPeakQ(init, end, ref, data) - ref
    }

    /**
     * Q is the extreme opposite to R between init and the R index, while S takes the span from the
     * R index to end. All three peak helpers repeat the polarity and R search.
     */
    private fun getPeakQ(init: Int, end: Int, ref: Float = qrsRef.value, data: FloatArray = this.data): Float {
        val polarity = data.getQRSPolarity(init, end, ref)
        val rIndex = data.getRIndexFromPolarity(polarity, init, end, ref)
        val qIndex = data.getQorSIndexFromPolarity(polarity, init, rIndex, ref)
        return data[qIndex]
    }

    internal fun getAmplitudeR(init: Int, end: Int, ref: Float, data: FloatArray = this.data): Float {
        return getPeakR(init, end, ref, data) - ref
    }

    private fun getPeakR(init: Int, end: Int, ref: Float = qrsRef.value, data: FloatArray = this.data): Float {
        val polarity = data.getQRSPolarity(init, end, ref)
        val rIndex = data.getRIndexFromPolarity(polarity, init, end, ref)
        return data[rIndex]
    }

    internal fun getAmplitudeS(init: Int, end: Int, ref: Float, data: FloatArray = this.data): Float {
        return getPeakS(init, end, ref, data) - ref
    }

    private fun getPeakS(init: Int, end: Int, ref: Float = qrsRef.value, data: FloatArray = this.data): Float {
        val polarity = data.getQRSPolarity(init, end, ref)
        val rIndex = data.getRIndexFromPolarity(polarity, init, end, ref)
        val sIndex = data.getQorSIndexFromPolarity(polarity, rIndex, end, ref)
        return data[sIndex]
    }

    /**
     * Sums each sample's offset from the midpoint of the last sample and ref, and a positive sum
     * marks an upward complex; e.g. ref 0, this[end] 0.2 and samples 0, 1.0, 0.2 give a midpoint
     * of 0.1 and a sum of 0.9.
     */
    private fun FloatArray.getQRSPolarity(init: Int, end: Int, ref: Float): Float {
        var polarity = 0f
        val refPolarity = (this[end] + ref) / 2
        for (i in init..end) {
            polarity += this[i] - refPolarity
        }
        return polarity
    }

    /**
     * Positive polarity takes R at the maximum relative to ref and any other polarity takes it at
     * the minimum, so R follows the sign of the summed offset.
     */
    private fun FloatArray.getRIndexFromPolarity(polarity: Float, init: Int, end: Int, ref: Float) =
        if (polarity > 0) {
            getIndexFromMaximumValueFromReference(init, end, ref)
        } else {
            getIndexFromMinimumValueFromReference(init, end, ref)
        }

    /**
     * Q and S take the extreme opposite to R within their half of the complex.
     */
    private fun FloatArray.getQorSIndexFromPolarity(polarity: Float, init: Int, end: Int, ref: Float) =
        if (polarity > 0) {
            getIndexFromMinimumValueFromReference(init, end, ref)
        } else {
            getIndexFromMaximumValueFromReference(init, end, ref)
        }

    /**
     * min and max order the markers so that reversed markers integrate the same span, and the +1
     * makes end inclusive; e.g. init 10 and end 20 integrate 11 samples starting at index 10.
     */
    internal fun getIntegralOfT(init: Int, end: Int, ref: Float, data: FloatArray = this.data): Float {
        val dataStart = min(init, end)
        val dataEnd = max(init, end) + 1
        val integral = data.calculateDiscreteTimeIntegration(dataStart, dataEnd - dataStart, reference = ref)
        return integral.getMilliVoltsTimesMilliseconds()
    }

    internal fun Int.getSampleIndexToDuration(): Duration {
        return sampleIndexToDuration(samplingFrequency)
    }

    /**
     * Scales the result by milliseconds per sample, 1000 / samplingFrequency; e.g. 2.5 at 500 Hz
     * gives 5.0.
     */
    private fun Double.getMilliVoltsTimesMilliseconds(): Float {
        return (this * 1000 / samplingFrequency).toFloat()
    }

    /**
     * Launches one long-lived coroutine per call in scope; it ends only when scope is cancelled.
     */
    private fun <T> Flow<T>.collectInScope(op: (T) -> Unit) {
        scope.launch {
            drop(skippedEmissions).collect {
                op(it)
            }
        }
    }

    /**
     * The op runs on each combined value after the skipped ones; collect only keeps the combined
     * flow active in scope.
     */
    private fun <T1, T2> Flow<T1>.combineAndCollectInScope(flow2: Flow<T2>, op: (T1, T2) -> Unit) {
        scope.launch {
            combine(flow2) { t1, t2 -> t1 to t2 }.drop(skippedEmissions).collect { (t1, t2) ->
                op(t1, t2)
            }
        }
    }

    /**
     * Three-flow form, used only for the T integral; it drops the same number of first emissions
     * as the two-flow form.
     */
    private fun <T1, T2, T3> Flow<T1>.combineAndCollectInScope(flow2: Flow<T2>, flow3: Flow<T3>, op: (T1, T2, T3) -> Unit) {
        scope.launch {
            combine(this@combineAndCollectInScope, flow2, flow3) { t1, t2, t3 -> Triple(t1, t2, t3) }.drop(skippedEmissions).collect { (t1, t2, t3) ->
                op(t1, t2, t3)
            }
        }
    }
}
