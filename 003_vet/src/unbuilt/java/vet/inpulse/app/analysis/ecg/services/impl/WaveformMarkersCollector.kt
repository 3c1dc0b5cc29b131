/*
 * Rebuilds the ECG chart markers whenever the R indexes, the morphology analysis managers or the
 * selected manager change. The R indexes are held per waveform. Each one is made absolute from
 * that waveform's start index, mapped onto the downsampled chart and turned into a point marker.
 * Each manager's relative range goes through the same conversion and becomes a translucent area
 * marker, flagged when it is the selected manager. Every chart entry keeps its line markers and
 * gains these points and areas, and the rebuilt map replaces chartData.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref
import vet.inpulse.app.analysis.ecg.utils.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.analysis.ecg.utils.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.analysis.ecg.utils.convertToAbsoluteIndexes
import vet.inpulse.app.analysis.ecg.utils.toAbsoluteIndexes
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.krafiks.MarkerData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.theme.ecgSignalColor

internal class WaveformMarkersCollector(
    private val service: EcgAnalysisServiceImpl,
    private val waveformsInfo: Ref.ObjectRef<AnalysisWaveformsInfos>,
) {

    /**
     * waveformsInfo.element is read inside the lambda on each emission, so a new value assigned to
     * the shared reference is used from the next change onward. Example: two waveforms holding two
     * and one R indexes, plus two managers, give every chart entry three point markers and two
     * area markers; at most one area is flagged, and only when the selected manager equals one of
     * them.
     */
    suspend operator fun invoke(scope: CoroutineScope) = with(service) {
        rIndexes
            .combineAndCollect(
                morphologyAnalysesManagers,
                selectedMorphologyAnalysisManager,
            ) { rIndexes, morphologyAnalysesManagers, selectedMorphologyAnalysisManager ->
                // Generating the point markers
                val newPointMarkers = rIndexes
                    .mapIndexed { index, indexes ->
                        indexes
                            .convertToAbsoluteIndexes(waveformsInfo.element.absoluteStartIndexes[index].toInt())
                            .map { absoluteIndex ->
                                absoluteIndex.convertOriginalAbsoluteIndexToDownSampledIndex(waveformsInfo.element)
                            }
                            .map { downSampledAbsoluteIndex ->
                                MarkerData.Point(downSampledAbsoluteIndex)
                            }
                    }
                    .flatten()

                // Updating the chart data with the new point markers
                val newChartData = chartData.value
                    .mapValues { entry ->
                        val waveformData = entry.value as WaveformData.Static

                        // Keeping only the line markers as the other markers will be re-added
                        val markers = waveformData.markers
                            .filterIsInstance<MarkerData.Line>()
                            .toMutableList()

                        // Adding the new point markers to the waveform data markers
                        markers.addAll(newPointMarkers)

                        // Generating the area markers
                        val newAreaMarkers = morphologyAnalysesManagers.values
                            .map { morphologyAnalysisManager ->
                                morphologyAnalysisManager.relativeIndexes
                                    .toAbsoluteIndexes(
                                        waveformsInfo.element.absoluteStartIndexes[morphologyAnalysisManager.waveformIndex].toInt()
                                    )
                                    .convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(waveformsInfo.element)
                                    .let { indexes ->
                                        MarkerData.Area(
                                            indexes,
                                            ecgSignalColor.copy(alpha = 0.3f),
                                            morphologyAnalysisManager == selectedMorphologyAnalysisManager,
                                        )
                                    }
                            }

                        // Adding all the new area markers
                        markers.addAll(newAreaMarkers)

                        // Every chart entry must be WaveformData.Static, or the earlier cast
                        // throws; copy keeps the other waveform fields and replaces only the
                        // markers.
                        waveformData.copy(markers = markers)
                    }

                // The earlier step kept only line markers, so old points and areas are dropped and
                // repeated emissions replace markers instead of piling them up. The whole map,
                // built from the value read at the start of this emission, is set in one step.
                chartData.update { newChartData }
            }
    }
}
