/*
 * Describes how creating a morphology analysis ended: success with the analysis number and any
 * waves segmentation missed, or one of several errors.
 */
package vet.inpulse.app.analysis.ecg.services

import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationResult

sealed interface MorphologyAnalysisCreatorResult {

    data class Success(
        val morphologyAnalysisNumber: Int,
        val missingWaves: List<EcgSegmentationModel.Wave>,
    ) : MorphologyAnalysisCreatorResult

    /**
     * Callers can match every failure kind exhaustively, and segmentation failures keep the
     * model's own error.
     */
    sealed interface Error : MorphologyAnalysisCreatorResult {

        data object RecordDataNotFound: Error

        data object SelectionIsOverTwoWaveforms: Error

        data object AnalysisIsNotReady: Error

        data class Segmentation(val error: SegmentationResult.Error) : Error
    }
}
