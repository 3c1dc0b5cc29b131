/*
 * Segments a window of an ECG signal into P, QRS and T waves with a species-specific model.
 * segment checks the window length against the model type's limits, centres the window in a buffer
 * of maximum length, and runs the subclass's segmentInternal on it. It then softmaxes the raw
 * class rows in place and hands them to EcgSegmentationPostProcessing. Waves reaching into the
 * padding are dropped, and any exception becomes a Failed result.
 */
package vet.inpulse.app.analysis.ecg.services.ml

import kotlin.math.exp
import vet.inpulse.app.appLogModule
import vet.inpulse.shared.log.LoggerInterface

abstract class CommonEcgSegmentationModel : EcgSegmentationModel {
    protected val logger: LoggerInterface = appLogModule.getLogger("EcgSegmentationModel")
    /**
     * Rows 0 to 3 of the result are read as P, QRS, T and background, in that order.
     */
    protected abstract fun segmentInternal(
        modelType: SegmentationTrainedModelType, complex: FloatArray
    ): Array<FloatArray>

    private fun postProcess(rawModelOutput: Array<FloatArray>): Result<EcgSegmentationModel.Segments> {
        return runCatching {
            // Softmax mutates rawModelOutput, so the modelOutput map that segment builds from the
            // same array holds probabilities, not raw scores.
            inplaceSoftmax(rawModelOutput)
            val (p, qrs, t) = EcgSegmentationPostProcessing.postProcess(rawModelOutput)
            EcgSegmentationModel.Segments(
                p = p,
                qrs = qrs,
                t = t
            )
        }
    }

    override fun segment(
        modelType: SegmentationTrainedModelType,
        complex: FloatArray,
        offset: Int,
        length: Int,
    ): SegmentationResult {
        if (length < modelType.modelMinInputLength) {
            return SegmentationResult.Error.SignalTooShort(modelType.modelMinInputLength)
        }
        if (length > modelType.modelMaxInputLength) {
            return SegmentationResult.Error.SignalTooLong(modelType.modelMaxInputLength)
        }

        logger.d { "Segmenting ECG signal with length $length and offset $offset" }

        fun IntRange.containsRange(range: IntRange): Boolean {
            return contains(range.first) && contains(range.last)
        }

        // An offset outside complex fails the indexing here and is reported as Failed by the catch
        // below, as is a postProcess failure rethrown by getOrThrow.
        return try {
            val firstValue = complex[offset]
            val lastValue = complex[offset + length - 1]

            // left padding repeats the first sample, right padding the last one
            val padded = FloatArray(modelType.modelMaxInputLength) {
                if (it < modelType.modelMaxInputLength / 2) firstValue else lastValue
            }
            val padStart = (modelType.modelMaxInputLength - length) / 2
            complex.copyInto(padded, padStart, offset, offset + length)

            val rawModelOutput = segmentInternal(modelType, padded)
            val processedSegments = postProcess(rawModelOutput).getOrThrow()

            // A wave is kept only if both its first and last index lie inside the copied signal,
            // 150 to 249 in the example above; otherwise it becomes null.
            val availableRange = padStart until padStart + length
            val validSegments = processedSegments.copy(
                p = processedSegments.p?.takeIf { availableRange.containsRange(it) },
                qrs = processedSegments.qrs?.takeIf { availableRange.containsRange(it) },
                t = processedSegments.t?.takeIf { availableRange.containsRange(it) },
            )

            logger.d {
                """
                    processed segments: $processedSegments
                    valid segments: $validSegments
                    padStart: $padStart
                """.trimIndent()
            }
            SegmentationResult.Success(
                complex = padded,
                segments = validSegments,
                modelOutput = mapOf(
                    EcgSegmentationModel.Wave.P to rawModelOutput[0],
                    EcgSegmentationModel.Wave.QRS to rawModelOutput[1],
                    EcgSegmentationModel.Wave.T to rawModelOutput[2],
                    EcgSegmentationModel.Wave.BACKGROUND to rawModelOutput[3],
                ),
                padStart = padStart,

            )
        } catch (ex: Exception) {
            logger.e(ex) { "Failed to segment ECG signal: ${ex.message}" }
            SegmentationResult.Error.Failed(ex)
        }
    }

    data class Transition<T>(val index: Int, val from: T, val to: T)

    fun inplaceSoftmax(data: Array<FloatArray>) {
        for (i in data[0].indices) {
            // Normalises each column across the class rows so that the values for every sample sum
            // to one; a column of four zeros becomes 0.25 each.
            val sum = data.fold(0f) { acc, row -> acc + exp(row[i]) }
            for (j in data.indices) {
                data[j][i] = exp(data[j][i]) / sum
            }
        }
    }

    fun argmax(data: Array<FloatArray>): IntArray {
        val output = IntArray(data[0].size)
        // Ties keep the lowest row index, and a column with no value above negative infinity
        // leaves index 0.
        for (i in data[0].indices) {
            var max = Float.NEGATIVE_INFINITY
            for (j in data.indices) {
                if (data[j][i] > max) {
                    max = data[j][i]
                    output[i] = j
                }
            }
        }
        return output
    }

    fun <T, R> transitions(data: List<T>, mapper: (T) -> R): List<Transition<R>> {
        // Each pair of differing neighbours yields a transition at the index of the second one;
        // [0, 0, 1, 1, 2] gives index 2 from 0 to 1 and index 4 from 1 to 2.
        return data.zip(data.subList(1, data.size)).mapIndexedNotNull { index, (a, b) ->
            if (a != b) Transition(index = index + 1, from = mapper(a), to = mapper(b)) else null
        }
    }

    fun <T, R> Iterable<T>.isSortedBy(selector: (T) -> R, comparator: Comparator<R>): Boolean {
        val iterator = iterator()
        // Empty and single-element inputs count as sorted; equal neighbours pass, and only a pair
        // the comparator ranks as descending returns false.
        if (!iterator.hasNext()) return true
        var prev = iterator.next()
        if (!iterator.hasNext()) return true
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (comparator.compare(selector(prev), selector(next)) > 0) return false
            prev = next
        }
        return true
    }
}
