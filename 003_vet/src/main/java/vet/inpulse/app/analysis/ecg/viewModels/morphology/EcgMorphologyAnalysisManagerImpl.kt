/*
 * Combines one morphology manager per ECG lead and computes the electrical axis of the QRS complex
 * and the P wave from two leads: D1, plus aVF under the Santilli method or D3 otherwise. Each lead
 * manager owns its markers and parameters. Coroutines on the shared scope copy them into combined
 * per-lead maps, and a ten-input combine rebuilds complexAxis from the method, the second lead,
 * both degrees and the peak indexes. Edits go through updateMarker and updateParameter. These
 * update the lead manager first, then recompute only the axis (QRS or P) the edit touches, and
 * only when the edit is on one of the two axis leads.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import vet.inpulse.app.shared.analysis.qtc.QtcCalculatorAlgorithm
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.shared.utils.signal.getIndexFromMaximumValue
import vet.inpulse.app.shared.utils.signal.getIndexFromMinimumValue
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.log.LoggerInterface
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Requires leadsData to contain D1, aVF and D3 under either method, because the axis code calls
 * getValue on them; markersMap, and parametersMap when given, need an entry for every key of
 * leadsData or construction throws.
 */
@StabilityInferred(parameters = 0)
class EcgMorphologyAnalysisManagerImpl(
    override val analysisNumber: Int,
    override val waveformIndex: Int,
    override val relativeIndexes: IntRange,
    override val leadsData: Map<EcgLead, FloatArray>,
    override val isAveraged: Boolean,
    override val samplingFrequency: Float,
    private val scope: CoroutineScope,
    previousRr: List<Float>,
    qtcCalculatorAlgorithm: QtcCalculatorAlgorithm,
    analysisMethod: EcgComplexAxisMethod,
    markersMap: Map<EcgLead, EcgMorphologyMarkersIndexes>,
    parametersMap: Map<EcgLead, EcgMorphologyParameters>? = null
) : EcgMorphologyAnalysisManager {
    private val logger: LoggerInterface = analysisLogModule.getLogger(this::class)
    /**
     * Keyed exactly like leadsData; every lead manager shares the same scope, previous RR list and
     * QTc algorithm.
     */
    private val leadsManagers: Map<EcgLead, EcgMorphologyAnalysisLeadManagerImpl> = leadsData.mapValues {
        EcgMorphologyAnalysisLeadManagerImpl(
            data = it.value,
            samplingFrequency = samplingFrequency,
            scope = scope,
            previousRr = previousRr,
            qtcCalculatorAlgorithm = qtcCalculatorAlgorithm,
            markersIndexes = markersMap.getValue(it.key),
            parametersMap = parametersMap?.getValue(it.key)
        )
    }

    override val selectedLead: MutableStateFlow<EcgLead> = MutableStateFlow(EcgLead.D2)

    /**
     * Starts as a snapshot of each lead manager's markers; the collectors in init keep it current
     * afterwards.
     */
    override val markers: MutableStateFlow<Map<EcgLead, EcgMorphologyMarkersIndexes>> =
        MutableStateFlow(leadsManagers.mapValues { it.value.markers.value })

    override val parameters: MutableStateFlow<Map<EcgLead, EcgMorphologyParameters>> =
        MutableStateFlow(leadsManagers.mapValues { it.value.parameters.value })

    /**
     * Stays empty until the combine below first runs.
     */
    override val complexAxis: MutableStateFlow<EcgMorphologyComplexAxis> =
        MutableStateFlow(EcgMorphologyComplexAxis.empty())

    override val method: MutableStateFlow<EcgComplexAxisMethod> =
        MutableStateFlow(analysisMethod)

    internal val complexFirstLead: EcgLead = EcgLead.D1
    /**
     * Only updateAnalysisMethod changes this, so it always matches the selected method.
     */
    private val complexSecondLead: MutableStateFlow<EcgLead> = MutableStateFlow(
        if (analysisMethod == EcgComplexAxisMethod.SANTILLI) EcgLead.aVF
        else EcgLead.D3
    )

    /**
     * All indexes and both degrees start at 0 and stay there until updateSAQRS or updateSAP runs;
     * init calls neither.
     */
    private val minQRSFirstLeadIndex: MutableStateFlow<Int> = MutableStateFlow(0)
    private val maxQRSFirstLeadIndex: MutableStateFlow<Int> = MutableStateFlow(0)
    private val minQRSSecondLeadIndex: MutableStateFlow<Int> = MutableStateFlow(0)
    private val maxQRSSecondLeadIndex: MutableStateFlow<Int> = MutableStateFlow(0)
    private val pFirstLeadIndex: MutableStateFlow<Int> = MutableStateFlow(0)
    private val pSecondLeadIndex: MutableStateFlow<Int> = MutableStateFlow(0)
    private val complexQRSDegree: MutableStateFlow<Float> = MutableStateFlow(0f)
    private val complexPDegree: MutableStateFlow<Float> = MutableStateFlow(0f)

    init {
        leadsManagers.forEach { (lead, manager) ->
            // Mirror each lead manager's markers and parameters into the combined maps
            scope.launch {
                // Each collector replaces one lead's entry through update, so writes from
                // different leads cannot overwrite each other's entries.
                manager.markers.collect { leadMarkers ->
                    markers.update { it + (lead to leadMarkers) }
                }
            }
            scope.launch {
                manager.parameters.collect { leadParameters ->
                    parameters.update { it + (lead to leadParameters) }
                }
            }
        }
        scope.launch {
            // The lambda receives the ten values in the order the flows are passed.
            combineAndCollect(
                method, complexSecondLead, complexQRSDegree, complexPDegree, minQRSFirstLeadIndex,
                maxQRSFirstLeadIndex, pFirstLeadIndex, minQRSSecondLeadIndex, maxQRSSecondLeadIndex,
                pSecondLeadIndex
            ) { axisMethod, secondLead, qrsDegree, pDegree, minQRSFirstIndex, maxQRSFirstIndex, pFirstIndex,
                minQRSSecondIndex, maxQRSSecondIndex, pSecondIndex ->
                complexAxis.update {
                    // Markers and references inside each AxisLead are read from the lead managers
                    // when this runs, not taken from the combined inputs.
                    EcgMorphologyComplexAxis(
                        method = axisMethod,
                        qrsDegree = qrsDegree,
                        pDegree = pDegree,
                        firstLeadAxis = axisLead(complexFirstLead, minQRSFirstIndex, maxQRSFirstIndex, pFirstIndex),
                        secondLeadAxis = axisLead(secondLead, minQRSSecondIndex, maxQRSSecondIndex, pSecondIndex),
                    )
                }
            }
        }
    }

    override fun selectLead(lead: EcgLead) {
        selectedLead.update { lead }
    }

    /**
     * Method and second lead are set before recomputing because both calculations read
     * method.value and complexSecondLead.value.
     */
    override fun updateAnalysisMethod(method: EcgComplexAxisMethod) {
        this.method.update { method }
        this.complexSecondLead.update {
            if (method == EcgComplexAxisMethod.SANTILLI) EcgLead.aVF
            else EcgLead.D3
        }
        updateSAQRS()
        updateSAP()
    }

    override fun updateMarker(marker: EcgMorphologyComplexMarkerType, index: Int, leadToUpdate: EcgLead) {
        // The lead manager is updated first so the recompute below reads the new marker.
        leadsManagers.getValue(leadToUpdate).updateMarker(marker, index)
        // An edit on any lead other than D1 or the current second lead leaves the axis unchanged.
        if (canUpdateComplexAxisParametersFromLead(leadToUpdate)) {
            if (marker.isP()) updateSAP()
            if (marker.isQRS()) updateSAQRS()
        }
    }

    override fun updateParameter(parameter: EcgMorphologyComplexParameterType, value: Float, leadToUpdate: EcgLead) {
        leadsManagers.getValue(leadToUpdate).updateParameter(parameter, value)
        if (canUpdateComplexAxisParametersFromLead(leadToUpdate)) {
            // Only P_AMP feeds the P axis and only QRS_REF feeds the QRS axis; other parameters
            // trigger no recompute.
            if (parameter == EcgMorphologyComplexParameterType.P_AMP) updateSAP()
            if (parameter == EcgMorphologyComplexParameterType.QRS_REF) updateSAQRS()
        }
    }

    private fun EcgMorphologyComplexMarkerType.isP(): Boolean =
        this == EcgMorphologyComplexMarkerType.P_INIT || this == EcgMorphologyComplexMarkerType.P_END

    private fun EcgMorphologyComplexMarkerType.isQRS(): Boolean =
        this == EcgMorphologyComplexMarkerType.QRS_INIT || this == EcgMorphologyComplexMarkerType.QRS_END

    /**
     * Reads complexSecondLead at call time, so after a method switch, edits to the previous second
     * lead no longer count.
     */
    private fun canUpdateComplexAxisParametersFromLead(lead: EcgLead): Boolean =
        lead == complexFirstLead || lead == complexSecondLead.value

    /**
     * Indexes must be refreshed before the degree, since calculateSAQRS reads them from the index
     * flows.
     */
    internal fun updateSAQRS() {
        updateMaxMinIndexQRS()
        complexQRSDegree.update { calculateSAQRS() }
    }

    private fun updateMaxMinIndexQRS() {
        maxQRSFirstLeadIndex.update { getQRSMaxIndex(complexFirstLead) }
        minQRSFirstLeadIndex.update { getQRSMinIndex(complexFirstLead) }
        maxQRSSecondLeadIndex.update { getQRSMaxIndex(complexSecondLead.value) }
        minQRSSecondLeadIndex.update { getQRSMinIndex(complexSecondLead.value) }
    }

    /**
     * A marker of -1 is treated as unset and yields index 0, so the first sample stands in as the
     * peak.
     */
    private fun getQRSMaxIndex(lead: EcgLead): Int {
        val leadManager = leadsManagers.getValue(lead)
        val qrsInit = leadManager.markers.value.qrsInit
        val qrsEnd = leadManager.markers.value.qrsEnd
        return if (qrsInit != -1 && qrsEnd != -1) {
            leadsData.getValue(lead).getIndexFromMaximumValue(qrsInit, qrsEnd)
        } else 0
    }

    private fun getQRSMinIndex(lead: EcgLead): Int {
        val leadManager = leadsManagers.getValue(lead)
        val qrsInit = leadManager.markers.value.qrsInit
        val qrsEnd = leadManager.markers.value.qrsEnd
        return if (qrsInit != -1 && qrsEnd != -1) {
            leadsData.getValue(lead).getIndexFromMinimumValue(qrsInit, qrsEnd)
        } else 0
    }

    /**
     * Each lead contributes a net QRS deflection, and the two deflections are turned into an angle
     * by the formula of the current method.
     */
    private fun calculateSAQRS(): Float {
        val firstLeadValue = getComplexLeadValue(
            lead = complexFirstLead,
            minQRSIndex = minQRSFirstLeadIndex.value,
            maxQRSIndex = maxQRSFirstLeadIndex.value
        )
        val secondLeadValue = getComplexLeadValue(
            lead = complexSecondLead.value,
            minQRSIndex = minQRSSecondLeadIndex.value,
            maxQRSIndex = maxQRSSecondLeadIndex.value
        )
        val degreeAngle = if (method.value == EcgComplexAxisMethod.SANTILLI) {
            santilliAxisCalculation(
                firstLeadValue = firstLeadValue.toDouble(),
                secondLeadValue = secondLeadValue.toDouble()
            )
        } else {
            tilleyAxisCalculation(
                firstLeadValue = firstLeadValue.toDouble(),
                secondLeadValue = secondLeadValue.toDouble()
            )
        }
        return degreeAngle.toFloat()
    }

    /**
     * Net deflection is the positive peak's distance from the reference minus the negative peak's.
     * Example: data[max]=1.2, data[min]=-0.4, qrsRef=0.1 gives |1.1| - |-0.5| = 0.6.
     */
    private fun getComplexLeadValue(lead: EcgLead, minQRSIndex: Int, maxQRSIndex: Int): Float {
        val leadManager = leadsManagers.getValue(lead)
        val ref = leadManager.parameters.value.qrsRef
        return abs(leadsData.getValue(lead)[maxQRSIndex] - ref) - abs(leadsData.getValue(lead)[minQRSIndex] - ref)
    }

    /**
     * Computes atan2(2·second, √3·first), so the result lies in (-180, 180]. Example: first=1,
     * second=0 gives 0°; first=0, second=1 gives atan2(2, 0) = 90°.
     */
    internal fun santilliAxisCalculation(firstLeadValue: Double, secondLeadValue: Double): Double {
        return atan2(secondLeadValue * 2, firstLeadValue * sqrt(3.0)).toDegree()
    }

    /**
     * Computes atan2(first + 2·second, √3·first). Example: first=1, second=1 gives atan2(3, 1.732)
     * = 60°; first=1, second=-0.5 gives 0°.
     */
    internal fun tilleyAxisCalculation(firstLeadValue: Double, secondLeadValue: Double): Double {
        return atan2(firstLeadValue + 2 * secondLeadValue, firstLeadValue * sqrt(3.0)).toDegree()
    }

    /**
     * The P index is refreshed first, but calculateSAP does not read it; the index only feeds the
     * axis chart through pFirstLeadIndex and pSecondLeadIndex.
     */
    internal fun updateSAP() {
        updatePIndex()
        complexPDegree.update { calculateSAP() }
    }

    private fun updatePIndex() {
        pFirstLeadIndex.update { getPMaxValueIndex(complexFirstLead) }
        pSecondLeadIndex.update { getPMaxValueIndex(complexSecondLead.value) }
    }

    /**
     * Same -1 convention as the QRS helpers: an unset P marker gives index 0.
     */
    private fun getPMaxValueIndex(lead: EcgLead): Int {
        val leadManager = leadsManagers.getValue(lead)
        val pInit = leadManager.markers.value.pInit
        val pEnd = leadManager.markers.value.pEnd
        return if (pInit != -1 && pEnd != -1) {
            leadsData.getValue(lead).getIndexFromMaximumValue(pInit, pEnd)
        } else 0
    }

    private fun calculateSAP(): Float {
        val firstValue = leadsManagers.getValue(complexFirstLead).parameters.value.pAmp
        val secondLeadValue = leadsManagers.getValue(complexSecondLead.value).parameters.value.pAmp
        // Uses the stored P amplitude parameters rather than the signal at the P index, so the P
        // axis follows P_AMP edits; it uses the form of the selected method, as the QRS axis does.
        val angle = if (method.value == EcgComplexAxisMethod.SANTILLI) {
            santilliAxisCalculation(firstValue.toDouble(), secondLeadValue.toDouble())
        } else {
            tilleyAxisCalculation(firstValue.toDouble(), secondLeadValue.toDouble())
        }
        return angle.toFloat()
    }

    /**
     * One lead of the axis: the QRS and P peak indexes found for it, the markers and references
     * they were taken from, and the lead's signal for the axis chart.
     */
    private fun axisLead(
        lead: EcgLead,
        minQRSIndex: Int,
        maxQRSIndex: Int,
        pIndex: Int,
    ): EcgMorphologyComplexAxis.AxisLead {
        // The whole lead signal is passed as chartData, not only the marked window.
        val leadManager = leadsManagers.getValue(lead)
        val leadMarkers = leadManager.markers.value
        val leadParameters = leadManager.parameters.value
        return EcgMorphologyComplexAxis.AxisLead(
            lead = lead,
            qrs = EcgMorphologyComplexAxis.AxisLead.QRS(
                minIndex = minQRSIndex,
                maxIndex = maxQRSIndex,
                initIndex = leadMarkers.qrsInit,
                endIndex = leadMarkers.qrsEnd,
                ref = leadParameters.qrsRef,
            ),
            p = EcgMorphologyComplexAxis.AxisLead.P(
                peakIndex = pIndex,
                initIndex = leadMarkers.pInit,
                endIndex = leadMarkers.pEnd,
                ref = leadParameters.pRef,
            ),
            chartData = leadsData.getValue(lead).asList(),
        )
    }

    // Radians to degrees
    internal fun Double.toDegree(): Double = this * 57.29577951308232

    /**
     * The scope is the one handed to every lead manager, so cancelling it also ends the mirroring
     * collectors, the axis combine and anything the lead managers launched on it; the manager
     * cannot be reused afterwards.
     */
    override fun dispose() {
        scope.cancel()
    }
}
