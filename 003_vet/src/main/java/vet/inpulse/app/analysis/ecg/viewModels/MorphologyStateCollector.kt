/*
 * Turns each morphology-analysis state from the service into user notifications for the ECG
 * analysis view model. Only Finished states are acted on: a success that reports missing waves, or
 * any error, is mapped to a matching FailedToCreateMorphologyAnalysis notification. For
 * segmentation limits, the sample counts are converted to durations using the chart sampling
 * frequency. After any Finished state is handled, the service's morphology state is reset,
 * whatever the outcome.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.services.MorphologyAnalysisCreatorResult
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationResult
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration

/**
 * Holds no state of its own and reaches everything through the view model, so it can be collected
 * again without setup.
 */
internal class MorphologyStateCollector(
    private val viewModel: EcgAnalysisViewModelImpl,
) : FlowCollector<EcgMorphologyAnalysisState> {
    /**
     * Creating and Idle states are ignored, so notifications and the reset happen only once a
     * result exists.
     */
    override suspend fun emit(state: EcgMorphologyAnalysisState) {
        when (state) {
            is EcgMorphologyAnalysisState.Creating -> Unit
            is EcgMorphologyAnalysisState.Idle -> Unit
            is EcgMorphologyAnalysisState.Finished -> {
                // The notification is chosen by nesting: first success versus error, then the
                // error subtype, then for segmentation errors the segmentation error subtype.
                when (val result = state.result) {
                    is MorphologyAnalysisCreatorResult.Success -> {
                        // A success with an empty missing-waves set emits nothing. The view model
                        // is told only when some waves could not be found.
                        if (result.missingWaves.isNotEmpty()) {
                            viewModel.emitNotification(
                                EcgAnalysisViewModelNotifications
                                    .FailedToCreateMorphologyAnalysis
                                    .HasMissingWaves(missingWaves = result.missingWaves),
                            )
                        }
                    }
                    is MorphologyAnalysisCreatorResult.Error -> {
                        // The three simple errors map one-to-one to notifications with no payload.
                        // Only the segmentation branch carries data that needs converting.
                        when (result) {
                            is MorphologyAnalysisCreatorResult.Error.SelectionIsOverTwoWaveforms -> {
                                viewModel.emitNotification(
                                    EcgAnalysisViewModelNotifications
                                        .FailedToCreateMorphologyAnalysis
                                        .SelectionIsOverTwoWaveforms,
                                )
                            }
                            is MorphologyAnalysisCreatorResult.Error.AnalysisIsNotReady -> {
                                viewModel.emitNotification(
                                    EcgAnalysisViewModelNotifications
                                        .FailedToCreateMorphologyAnalysis
                                        .AnalysisIsNotReady,
                                )
                            }
                            is MorphologyAnalysisCreatorResult.Error.RecordDataNotFound -> {
                                viewModel.emitNotification(
                                    EcgAnalysisViewModelNotifications
                                        .FailedToCreateMorphologyAnalysis
                                        .RecordDataNotFound,
                                )
                            }
                            is MorphologyAnalysisCreatorResult.Error.Segmentation -> {
                                // Segmentation errors report their limits as sample counts, so
                                // these are turned into durations before being shown.
                                when (val error = result.error) {
                                    is SegmentationResult.Error.SignalTooShort -> {
                                        // The frequency is read from the service's current
                                        // waveforms info when the state arrives, not captured when
                                        // segmentation ran.
                                        val minSignalDuration = error.numMinSamples
                                            .sampleIndexToDuration(
                                                samplingFrequency = viewModel.service.waveformsInfos.value.chartSamplingFrequency,
                                            )
                                        viewModel.emitNotification(
                                            EcgAnalysisViewModelNotifications
                                                .FailedToCreateMorphologyAnalysis
                                                .SignalTooShort(minimumMs = minSignalDuration),
                                        )
                                    }
                                    is SegmentationResult.Error.SignalTooLong -> {
                                        // The maximum length goes through the same conversion as
                                        // the minimum, so both limits use the same time scale.
                                        val maxSignalDuration = error.numMaxSamples
                                            .sampleIndexToDuration(
                                                samplingFrequency = viewModel.service.waveformsInfos.value.chartSamplingFrequency,
                                            )
                                        viewModel.emitNotification(
                                            EcgAnalysisViewModelNotifications
                                                .FailedToCreateMorphologyAnalysis
                                                .SignalTooLong(
                                                    maximumMs = maxSignalDuration,
                                                ),
                                        )
                                    }
                                    is SegmentationResult.Error.Failed -> {
                                        // If the cause has no message, the fallback text "Unknown
                                        // error" is shown instead of an empty notification.
                                        val cause = error.cause
                                        viewModel.emitNotification(
                                            EcgAnalysisViewModelNotifications
                                                .FailedToCreateMorphologyAnalysis
                                                .SegmentationModelFailed(
                                                    error = cause.message ?: "Unknown error",
                                                ),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // The reset runs for every Finished state, including a success with no missing
                // waves, so the service is cleared after every result is handled.
                viewModel.service.resetMorphologyAnalysisState()
            }
        }
    }
}
