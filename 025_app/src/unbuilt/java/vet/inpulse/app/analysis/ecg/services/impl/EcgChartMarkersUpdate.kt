/*
 * Recomputes the markers on every chart entry held by the analysis service after R-peaks or
 * morphology selections change. Peak and area indexes are converted from per-waveform relative
 * positions to absolute positions, using that waveform's start in waveformsInfo. They are then
 * converted to the downsampled index space the chart draws in. Each entry keeps only its Line
 * markers; old Point and Area markers are discarded and rebuilt. The waveformsInfo reference is
 * read through element on each use, so whatever info is current at call time applies.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.update
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.krafiks.MarkerData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.convertToAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.toAbsoluteIndexes
import vet.inpulse.app.theme.ecgSignalColor
import kotlin.jvm.internal.Ref

class EcgChartMarkersUpdate(
    private val service: EcgAnalysisServiceImpl,
    private val waveformsInfo: Ref.ObjectRef<AnalysisWaveformsInfos>
) {

    /**
     * Rebuilds the chart markers: keeps existing line markers, adds R-peak points
     * and one highlighted area per morphology manager.
     */
    operator fun invoke(
        rPeakIndexes: List<List<Int>>,
        managers: PersistentMap<Int, EcgMorphologyAnalysisManager>,
        selectedManager: EcgMorphologyAnalysisManager,
    ) {
        // Collects the points of every waveform into one list, so every chart entry gets the same
        // points. For example, 3 peaks on waveform 0 and 4 on waveform 1 give 7 points on each
        // entry.
        val newPointMarkers = mutableListOf<MarkerData.Point>()
        // The position in rPeakIndexes must match the position in absoluteStartIndexes; a list
        // longer than the start indexes throws.
        rPeakIndexes.withIndex().forEach { (waveformIndex, indexes) ->
            val absoluteIndexes =
                indexes.convertToAbsoluteIndexes(waveformsInfo.element.absoluteStartIndexes[waveformIndex])
            val downSampledAbsoluteIndexes = absoluteIndexes.map {
                it.convertOriginalAbsoluteIndexToDownSampledIndex(waveformsInfo.element)
            }
            val points = downSampledAbsoluteIndexes.map { MarkerData.Point(it) }
            newPointMarkers.addAll(points)
        }

        val newChartData = service.chartData.value
            .mapValues {
                // Any entry that is not WaveformData.Static makes this cast throw.
                val waveformData = it.value as WaveformData.Static
                val markers = waveformData.markers.filterIsInstance<MarkerData.Line>().toMutableList<MarkerData>()
                markers.addAll(newPointMarkers)

                // Produces one translucent area per manager, whatever the entry. It is marked
                // selected when the manager equals selectedManager.
                val newAreaMarkers = managers.values.map { manager ->
                    val absoluteIndexes = manager.relativeIndexes.toAbsoluteIndexes(
                        waveformsInfo.element.absoluteStartIndexes[manager.waveformIndex]
                    )
                    val downSampledAbsoluteIndexes =
                        absoluteIndexes.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
                            waveformsInfo.element
                        )
                    MarkerData.Area(
                        downSampledAbsoluteIndexes,
                        ecgSignalColor.copy(alpha = 0.3f),
                        manager == selectedManager
                    )
                }

                markers.addAll(newAreaMarkers)

                waveformData.copy(
                    markers = markers
                )
            }
        // Replaces the whole chart map with the newly built one.
        service.chartData.update { newChartData }
    }
}
