/*
 * Recomputes the time labels of the ECG view from the active module, the scroll ranges of each
 * module, the HRV tab and the waveforms info. The class is itself a seven-argument suspend
 * function, so it can be called directly with the latest value of each input. It converts the
 * summed downsampled length and the active module's visible sample range into durations. These are
 * formatted through the strings repository and written into timeViewState.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.update
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.utils.HrvTab
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration

internal class TimeViewStateUpdater(
    private val viewModel: EcgAnalysisViewModelImpl,
) : suspend (
    EcgAnalysisModules,
    IntRange,
    IntRange,
    IntRange,
    IntRange,
    HrvTab,
    AnalysisWaveformsInfos,
) -> Unit {
    /**
     * Only one of the four scroll ranges is used per call, the one belonging to the current
     * module.
     */
    override suspend fun invoke(
        module: EcgAnalysisModules,
        miniHolterInsightsScrollRange: IntRange,
        parallelInsightsScrollRange: IntRange,
        morphologyInsightsScrollRange: IntRange,
        hrvInsightsScrollRange: IntRange,
        hrvTab: HrvTab,
        waveformsInfos: AnalysisWaveformsInfos,
    ) {
        // With no waveforms the call returns early, leaving the previous time state untouched
        // rather than showing a zero duration.
        if (waveformsInfos.waveformsSizes.isEmpty()) return
        val chartSamplingFreq = waveformsInfos.chartSamplingFrequency
        // Total length is the sum of all downsampled segment sizes; for example, sizes 1000 and
        // 500 give 1500 samples before conversion at the chart frequency.
        val totalDuration = waveformsInfos.downSampledSizes.sum().sampleIndexToDuration(
            samplingFrequency = chartSamplingFreq,
        )
        // The HRV range counts only on the HRV graph tab. Other HRV tabs and any other module give
        // no start time.
        val blockStartTime = when (module) {
            EcgAnalysisModules.MINI_HOLTER -> miniHolterInsightsScrollRange.first.sampleIndexToDuration(
                samplingFrequency = chartSamplingFreq,
            )
            EcgAnalysisModules.PARALLEL -> parallelInsightsScrollRange.first.sampleIndexToDuration(
                samplingFrequency = chartSamplingFreq,
            )
            EcgAnalysisModules.MORPHOLOGY -> morphologyInsightsScrollRange.first.sampleIndexToDuration(
                samplingFrequency = chartSamplingFreq,
            )
            EcgAnalysisModules.HRV -> if (hrvTab == HrvTab.HRV_GRAPH) {
                hrvInsightsScrollRange.first.sampleIndexToDuration(
                    samplingFrequency = chartSamplingFreq,
                )
            } else {
                null
            }
            else -> null
        }
        // The end uses the range's last index, which is inclusive, and follows the same module and
        // tab rules as the start.
        val blockEndTime = when (module) {
            EcgAnalysisModules.MINI_HOLTER -> miniHolterInsightsScrollRange.last.sampleIndexToDuration(
                samplingFrequency = chartSamplingFreq,
            )
            EcgAnalysisModules.PARALLEL -> parallelInsightsScrollRange.last.sampleIndexToDuration(
                samplingFrequency = chartSamplingFreq,
            )
            EcgAnalysisModules.MORPHOLOGY -> morphologyInsightsScrollRange.last.sampleIndexToDuration(
                samplingFrequency = chartSamplingFreq,
            )
            EcgAnalysisModules.HRV -> if (hrvTab == HrvTab.HRV_GRAPH) {
                hrvInsightsScrollRange.last.sampleIndexToDuration(
                    samplingFrequency = chartSamplingFreq,
                )
            } else {
                null
            }
            else -> null
        }
        // The duration is always set, while the showing times are null whenever the module or tab
        // gave no block start or end.
        viewModel.timeViewState.update {
            EcgTimeViewState(
                duration = with(viewModel.stringsRepository) { getTime(totalDuration) },
                initialShowingTime = blockStartTime?.let { startTime ->
                    with(viewModel.stringsRepository) { getTime(startTime) }
                },
                finalShowingTime = blockEndTime?.let { endTime ->
                    with(viewModel.stringsRepository) { getTime(endTime) }
                },
            )
        }
    }
}
