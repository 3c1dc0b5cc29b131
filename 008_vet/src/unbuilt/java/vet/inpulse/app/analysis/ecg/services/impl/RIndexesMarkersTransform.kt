package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.jvm.internal.Ref
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.update
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.krafiks.MarkerData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.utils.analysis.ecg.convertToAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.shared.utils.analysis.ecg.toAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.theme.ecgSignalColor

/**
 * Updates the chart data with new markers related to the calculated R indexes.
 */
@Suppress("ktlint:standard:function-naming")
private fun RIndexesMarkersTransform(
    service: EcgAnalysisServiceImpl,
    waveformsInfo: Ref.ObjectRef<AnalysisWaveformsInfos>,
): suspend (List<List<Int>>, PersistentMap<Int, EcgMorphologyAnalysisManager>, EcgMorphologyAnalysisManager) -> Unit = { rPeakIndexes: List<List<Int>>,
    managers: PersistentMap<Int, EcgMorphologyAnalysisManager>,
    selectedManager: EcgMorphologyAnalysisManager,
    ->

    // create a marker for each r peak index that refers to whole signal (downsampled)
    // so we can display the markers representing the identified r peaks
    val newPointMarkers: List<MarkerData> = rPeakIndexes
        .mapIndexed { waveformIndex, indexes ->
            // convert relative indexes to absolute indexes
            // then convert absolute indexes to downsampled absolute indexes
            indexes
                .convertToAbsoluteIndexes(waveformsInfo.element.absoluteStartIndexes[waveformIndex])
                .map { absoluteIndex ->
                    absoluteIndex.convertOriginalAbsoluteIndexToDownSampledIndex(
                        waveformsInfo.element,
                    )
                }
                .map { MarkerData.Point(it) }
        }
        .flatten()

    // create new chart data with updated markers
    val newChartData = service.chartData.value.mapValues { (_, data) ->
        data as WaveformData.Static

        // retrieve the markers of type line (separation between chained waveforms)
        val markers = data.markers
            .filterIsInstance<MarkerData.Line>()
            .toMutableList<MarkerData>()

        // add the new point markers
        markers.addAll(newPointMarkers)

        // add the new area markers
        val newAreaMarkers = managers.values.map { manager ->
            // calculate the range covered by each manager
            // convert relative indexes to absolute indexes
            // then convert original absolute indexes to downsampled absolute indexes
            val absoluteIndexes = manager.relativeIndexes
                .toAbsoluteIndexes(waveformsInfo.element.absoluteStartIndexes[manager.waveformIndex])
                .convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
                    waveformsInfo.element,
                )

            // Only the area of the selected manager is drawn as active; all others keep the same
            // translucent color.
            MarkerData.Area(
                absoluteIndexes,
                color = ecgSignalColor.copy(alpha = .3f),
                active = manager == selectedManager,
            )
        }
        // add the new area markers to the markers list
        markers.addAll(newAreaMarkers)

        // apply the new markers to the chart data
        data.copy(markers = markers)
    }

    // update chart data with markers
    service.chartData.update { newChartData }
}
