/*
 * Converts ECG morphology analysis managers to and from their stored model form, and maps report
 * page states to chart page models. Saving reads each manager's current state values into V1
 * elements and complexes. Loading rebuilds managers from stored complexes, derives the preceding
 * RR intervals from the R-peak indexes, and gives each manager its own child supervisor scope.
 * clampSubListWindow turns an inclusive range into bounds that subList accepts.
 */
package vet.inpulse.app.analysis.ecg.utils

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManagerImpl
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.qtc.QtcCalculatorAlgorithm
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.utils.analysis.ecg.calculateHrv
import vet.inpulse.app.shared.utils.analysis.ecg.toModel
import vet.inpulse.core.models.model.EcgComplex
import vet.inpulse.core.models.model.EcgComplexAxisAnalysis
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgMorphologyAnalysis
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.shared.utils.childSupervisorScope

/**
 * Turns an inclusive range into half-open bounds inside 0..size, with toIndex never below
 * fromIndex; range 3..10 with size 8 gives 3 to 8, and range 12..15 with size 8 gives 8 to 8, an
 * empty window.
 */
internal fun clampSubListWindow(rangeFirst: Int, rangeLast: Int, size: Int): SubListWindow {
    val from = rangeFirst.coerceIn(0, size)
    return SubListWindow(from, (rangeLast + 1).coerceIn(from, size))
}

/**
 * Each map key becomes an element's analysisNumber. Complexes come only from leads that have
 * markers, so a lead present only in leadsData is not stored. A marked lead with no data or no
 * parameters is stored with empty lists.
 */
internal fun Map<Int, EcgMorphologyAnalysisManager>.toEcgMorphologyAnalysisList(): EcgMorphologyAnalysis {
    return EcgMorphologyAnalysis.V1(
        list = this.map { (key, value) ->
            val ecgComplexes = value.markers.value.map { (k, v) ->
                EcgComplex.V1(
                    lead = k,
                    data = value.leadsData[k]?.toList() ?: emptyList(),
                    markers = v.toEcgComplexMarkerList(),
                    parameters = value.parameters.value[k]?.toEcgComplexParameterList() ?: emptyList(),
                )
            }
            // Reads the axis state once so both degrees come from the same value.
            val axis = value.complexAxis.value
            EcgMorphologyAnalysis.Element.V1(
                averaged = value.isAveraged,
                ecgComplexes = ecgComplexes,
                waveformIndex = value.waveformIndex,
                selectionRange = value.relativeIndexes,
                analysisNumber = key,
                axisAnalysis = EcgComplexAxisAnalysis.V1(
                    method = value.method.value,
                    pAxis = axis.pDegree,
                    qrsAxis = axis.qrsDegree,
                ),
            )
        }
    )
}

internal fun List<EcgReportPagePdfState>.toEcgReportChartPageList(
    ecgChartData: Map<EcgLead, WaveformData.Static>,
    waveformsInfos: AnalysisWaveformsInfos,
): List<EcgReportChartPage> {
    // Pages whose view page converts to null are dropped, so the result can be shorter than the
    // input.
    return this.mapNotNull {
        it.viewPage.toModel(ecgChartData, waveformsInfos)
    }
}

private fun List<EcgComplex>.toLeadsDataMap(): Map<EcgLead, FloatArray> {
    // associate keeps the last complex for a lead, so when a lead repeats, only the data of its
    // final entry survives.
    return this.associate {
        when (it) {
            is EcgComplex.V1 -> {
                it.lead to it.data.toFloatArray()
            }
        }
    }
}

private fun List<EcgComplex>.toEcgMorphologyMarkersIndexesMap(): Map<EcgLead, EcgMorphologyMarkersIndexes> {
    return this.associate {
        when (it) {
            is EcgComplex.V1 -> {
                // Same last-wins rule as the data map, so markers and data for a repeated lead
                // come from the same final complex.
                it.lead to EcgMorphologyMarkersIndexes.fromEcgComplexMarkersList(it.markers)
            }
        }
    }
}

internal fun EcgMorphologyAnalysis.toEcgMorphologyAnalysisManagersMap(
    rIndexes: List<List<Int>>,
    waveformsInfos: AnalysisWaveformsInfos,
    scope: CoroutineScope,
): Map<Int, EcgMorphologyAnalysisManager> {
    // Every restored manager uses Matsunaga for QTc; the choice is not read from the stored
    // analysis.
    val qtcDegree = QtcCalculatorAlgorithm.Matsunaga
    // rIndexes is read at the same positions as this list, so it must be no longer than this list,
    // and every stored waveformIndex must be valid for both.
    val samplingFrequencies = waveformsInfos.samplingFrequencies
    return when (this) {
        is EcgMorphologyAnalysis.V1 -> {
            this.list.associate {
                when (it) {
                    is EcgMorphologyAnalysis.Element.V1 -> {
                        val ecgComplexes = it.ecgComplexes.map { c ->
                            when (c) {
                                is EcgComplex.V1 -> {
                                    c
                                }
                            }
                        }
                        // A repeated analysisNumber keeps only the last element. HRV is computed
                        // for every waveform for each element, but only the element's own waveform
                        // is kept. Beats whose R index equals the selection start are excluded.
                        it.analysisNumber to EcgMorphologyAnalysisManagerImpl(
                            analysisNumber = it.analysisNumber,
                            waveformIndex = it.waveformIndex,
                            relativeIndexes = it.selectionRange,
                            leadsData = ecgComplexes.toLeadsDataMap(),
                            isAveraged = it.averaged,
                            samplingFrequency = samplingFrequencies[it.waveformIndex],
                            scope = scope.childSupervisorScope {
                                // The analysis number in the name tells the manager coroutines
                                // apart.
                                CoroutineName("EcgMorphologyAnalysisManager ${it.analysisNumber}")
                            },
                            // RR durations of the beats preceding the selected range
                            previousRr = rIndexes.mapIndexed { index, l ->
                                l.calculateHrv(samplingFrequencies[index])
                            }
                                .let { hrvList ->
                                    hrvList[it.waveformIndex].filter { point -> point.rIndex < it.selectionRange.first }
                                        .map { point -> point.lastRRinMs }
                                },
                            qtcCalculatorAlgorithm = qtcDegree,
                            analysisMethod = when (val axisAnalysis = it.axisAnalysis) {
                                is EcgComplexAxisAnalysis.V1 -> axisAnalysis.method
                                // Stored analyses without axis data fall back to the Santilli
                                // method.
                                null -> EcgComplexAxisMethod.SANTILLI
                            },
                            markersMap = ecgComplexes.toEcgMorphologyMarkersIndexesMap(),
                        )
                    }
                }
            }
        }
    }

}
