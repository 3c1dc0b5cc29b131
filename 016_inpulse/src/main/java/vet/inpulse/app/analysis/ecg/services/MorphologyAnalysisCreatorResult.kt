package vet.inpulse.app.analysis.ecg.services

import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationResult

/**
 * Result type of creating a morphology analysis.
 */
sealed interface MorphologyAnalysisCreatorResult {
    /**
     * Success variant carrying the computed morphology analysis.
     *
     * @property morphologyAnalysisNumber The resulting morphology analysis number.
     * @property missingWaves Waves that could not be segmented.
     * @property aiSkipped True when the AI step was skipped.
     */
    data class Success(
        val morphologyAnalysisNumber: Int,
        val missingWaves: List<EcgSegmentationModel.Wave>,
        val aiSkipped: Boolean = false,
    ) : MorphologyAnalysisCreatorResult

    /**
     * Error variant for failure cases.
     */
    sealed interface Error : MorphologyAnalysisCreatorResult {
        /** The analysis is not ready for a morphology analysis. */
        data object AnalysisIsNotReady : Error

        /** The record data was not found. */
        data object RecordDataNotFound : Error

        /** The user selection spans more than two waveforms, which is not supported. */
        data object SelectionIsOverTwoWaveforms : Error

        /** Beat segmentation failed. */
        data class Segmentation(val error: SegmentationResult.Error) : Error
    }
}
