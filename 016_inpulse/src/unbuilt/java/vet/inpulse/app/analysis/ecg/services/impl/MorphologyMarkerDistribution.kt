/*
 * Places six morphology markers at evenly spaced sevenths of a signal, and decides whether AI
 * segmentation applies.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes

/**
 * Example: dataLength 70 gives step 10, so markers land at 10, 20, …, 60; toInt truncates
 * fractional positions.
 */
@Suppress("ExpressionBodySyntax")
fun distributeMorphologyMarkersEvenly(dataLength: Int): EcgMorphologyMarkersIndexes =
    (dataLength / 7f).let { step ->
        EcgMorphologyMarkersIndexes(
            p1Start = (step * 1).toInt(),
            qrsStart = (step * 2).toInt(),
            rComplex = (step * 3).toInt(),
            sEnd = (step * 4).toInt(),
            tEnd = (step * 5).toInt(),
            p2Start = (step * 6).toInt(),
        )
    }

fun shouldUseAiSegmentation(
    modelType: SegmentationTrainedModelType?,
    signalLengthAt500Hz: Int,
): Boolean = when {
    // No model means false; a length exactly equal to the minimum passes.
    modelType == null -> false
    signalLengthAt500Hz < modelType.modelMinInputLength -> false
    else -> true
}
