/*
 * Holds the outcome of building ECG morphology markers: either the marker indexes, or the
 * segmentation error that stopped the build.
 */
package vet.inpulse.app.analysis.ecg.services

import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationResult
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes

sealed interface EcgMorphologyAnalysisCreatorResult {

    data class Success(
        val markersIndexes: EcgMorphologyMarkersIndexes,
        val missingWaves: List<EcgSegmentationModel.Wave>
    ) : EcgMorphologyAnalysisCreatorResult

    data class Error(
        val error: SegmentationResult.Error,
    ) : EcgMorphologyAnalysisCreatorResult
}
