/*
 * Converts ECG morphology analyses between the live manager objects and their persisted model, and
 * turns report page view states into chart pages. Saving reads each manager's current values
 * through .value, so the result is a snapshot taken at call time. Restoring walks each stored
 * element, rebuilds per-lead data and markers, and works out the RR intervals before the selection
 * from per-waveform R indexes. It then creates one manager per element, each in its own child
 * scope of the caller's scope. Private helpers turn a complex list into maps keyed by lead.
 */
package vet.inpulse.app.analysis.ecg.utils

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.acquisition.shared.services.impl.toModel
import vet.inpulse.app.analysis.ecg.services.impl.getIntervalHeartRate
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManagerImpl
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.qtc.QtcCalculatorAlgorithm
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.core.models.model.EcgComplex
import vet.inpulse.core.models.model.EcgComplexAxisAnalysis
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgMorphologyAnalysis
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.shared.utils.childSupervisorScope

// Builds the persisted morphology model from the live managers, one element per analysis number.
fun Map<Int, EcgMorphologyAnalysisManager>.toEcgMorphologyAnalysisList(): EcgMorphologyAnalysis {
    // Each map entry becomes one element, so the element order follows the map's iteration order.
    val elements = map { (analysisNumber, manager) ->
        val ecgComplexes = manager.markers.value.map { (lead, markersIndexes) ->
            EcgComplex.V1(
                lead,
                manager.leadsData[lead]?.toList() ?: emptyList(),
                markersIndexes.toEcgComplexMarkerList(),
                manager.parameters.value[lead]?.toEcgComplexParameterList() ?: emptyList()
            )
        }
        // The axis angles come from this snapshot, but the method is read separately from
        // manager.method.
        val complexAxis = manager.complexAxis.value
        EcgMorphologyAnalysis.Element.V1(
            analysisNumber,
            manager.waveformIndex,
            manager.relativeIndexes,
            manager.isAveraged,
            ecgComplexes,
            EcgComplexAxisAnalysis.V1(manager.method.value, complexAxis.pDegree, complexAxis.qrsDegree)
        )
    }
    return EcgMorphologyAnalysis.V1(elements)
}

/**
 * Pages are sorted by their page number first. Pages whose toModel returns null are left out, so
 * the result can be shorter than the input.
 */
fun List<EcgReportPageViewState>.toEcgReportChartPageList(
    ecgChartData: Map<EcgLead, WaveformData.Static>,
    waveformsInfos: AnalysisWaveformsInfos,
): List<EcgReportChartPage> =
    sortedBy { it.page }.mapNotNull { page ->
        page.toModel(
            ecgChartData = ecgChartData,
            waveformsInfos = waveformsInfos
        )
    }

/**
 * associate keeps the last complex when two share a lead.
 */
private fun List<EcgComplex>.toLeadsDataMap(): Map<EcgLead, FloatArray> =
    associate { complex ->
        when (complex) {
            is EcgComplex.V1 -> complex.lead to complex.data.toFloatArray()
        }
    }

/**
 * As with the data map, a repeated lead keeps only its last complex's markers.
 */
private fun List<EcgComplex>.toEcgMorphologyMarkersIndexesMap(): Map<EcgLead, EcgMorphologyMarkersIndexes> =
    associate { complex ->
        when (complex) {
            is EcgComplex.V1 -> complex.lead to EcgMorphologyMarkersIndexes.fromEcgComplexMarkersList(complex.markers)
        }
    }

/**
 * Each stored element becomes one manager keyed by its analysis number, and a repeated number
 * keeps the last one. rIndexes is indexed by waveform, in step with
 * waveformsInfos.samplingFrequencies.
 */
fun EcgMorphologyAnalysis.toEcgMorphologyAnalysisManagersMap(
    rIndexes: List<List<Int>>,
    waveformsInfos: AnalysisWaveformsInfos,
    scope: CoroutineScope
): Map<Int, EcgMorphologyAnalysisManager> = this.let { model ->
    when (model) {
        is EcgMorphologyAnalysis.V1 -> model.list.associate { analysis ->
            when (analysis) {
                is EcgMorphologyAnalysis.Element.V1 -> {
                    val ecgComplexes = analysis.ecgComplexes.map { complex ->
                        when (complex) {
                            is EcgComplex.V1 -> complex
                        }
                    }
                    val leadsData = ecgComplexes.toLeadsDataMap()
                    val markersIndexes = ecgComplexes.toEcgMorphologyMarkersIndexesMap()

                    // Elements stored without an axis analysis fall back to SANTILLI as the
                    // default method.
                    val axisMethod = when (val axisMethod = analysis.axisAnalysis) {
                        is EcgComplexAxisAnalysis.V1 -> axisMethod.method
                        null -> EcgComplexAxisMethod.SANTILLI
                    }

                    val selectionRange = analysis.selectionRange
                    // waveformIndex must be a valid index into samplingFrequencies, or the lookup
                    // throws.
                    val samplingFrequency = waveformsInfos.samplingFrequencies[analysis.waveformIndex].toFloat()

                    // One HRV list per waveform, each computed with that waveform's own sampling
                    // frequency. rIndexes must not have more entries than samplingFrequencies.
                    val hrvs =
                        rIndexes.mapIndexed { index, indexes ->
                            calculateHrv(
                                rIndexes = indexes,
                                samplingFrequency = waveformsInfos.samplingFrequencies[index].toFloat()
                            )
                        }
                    hrvs.getIntervalHeartRate(
                        selectionRange,
                        samplingFrequency = samplingFrequency,
                        waveformsSizes = waveformsInfos.waveformsSizes
                    )
                    // Only beats whose R index lies strictly before the selection start are kept.
                    // For example, with a selection starting at 1000, beats at 200 and 700 are
                    // kept and the beat at 1000 is not.
                    val contextRRs = hrvs[analysis.waveformIndex].filter { hrv ->
                        hrv.rIndex < selectionRange.first
                    }.map { hrv ->
                        hrv.lastRRinMs
                    }

                    val analysisNumber = analysis.analysisNumber
                    // The stored markers and axis method become the manager's defaults, and the
                    // QTc algorithm is fixed to Matsunaga.
                    analysisNumber to EcgMorphologyAnalysisManagerImpl(
                        analysisNumber = analysisNumber,
                        waveformIndex = analysis.waveformIndex,
                        relativeSelectionRange = selectionRange,
                        leadsDataDownSampled = leadsData,
                        isAveraged = analysis.averaged,
                        samplingFrequency = samplingFrequency,
                        coroutineScope = scope.childSupervisorScope {
                            // The name carries the analysis number so each manager's coroutines
                            // can be told apart.
                            CoroutineName("EcgMorphologyAnalysisManager $analysisNumber")
                        },
                        precedingsRRs = contextRRs,
                        algorithm = QtcCalculatorAlgorithm.Matsunaga,
                        defaultAxisMethod = axisMethod,
                        defaultMarkersIndexes = markersIndexes
                    )
                }
            }
        }
    }
}
