/*
 * Builds a morphology analysis from a float sample array, an index range and a segmentation model
 * type.
 */
package vet.inpulse.app.analysis.ecg.services

import kotlin.ranges.IntRange
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType

interface EcgMorphologyAnalysisCreator {
    fun create(
        modelType: SegmentationTrainedModelType,
        indexes: IntRange,
        data: FloatArray,
    ): EcgMorphologyAnalysisCreatorResult
}
