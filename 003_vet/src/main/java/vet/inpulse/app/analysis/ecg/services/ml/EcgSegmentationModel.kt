/*
 * Declares a segmentation contract: segment takes a trained model type and a sample window, by
 * default the whole array, and returns a result.
 */
package vet.inpulse.app.analysis.ecg.services.ml

import kotlin.ranges.IntRange

interface EcgSegmentationModel {
    data class Segments(
        val p: IntRange?,
        val qrs: IntRange?,
        val t: IntRange?,
    )

    enum class Wave { P, QRS, T, BACKGROUND }

    fun segment(
        modelType: SegmentationTrainedModelType,
        complex: FloatArray,
        offset: Int = 0,
        length: Int = complex.size,
    ): SegmentationResult
}
