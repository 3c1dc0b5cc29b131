/*
 * Fits an ECG window into a fixed 400-sample model input, runs a subclass-supplied model, and
 * turns its per-class output into P, QRS and T ranges. segment checks the length bounds, centers
 * the window with edge padding, calls segmentInternal, applies softmax in place and
 * post-processes, then drops any range that reaches into the padding. The padded input, per-class
 * rows and pad offset are returned so callers can map indexes back to the signal.
 */
package vet.inpulse.app.analysis.ecg.services.ml

import kotlin.math.exp
import vet.inpulse.app.appLogModule
import vet.inpulse.shared.log.LoggerInterface

abstract class CommonEcgSegmentationModel : EcgSegmentationModel {
    companion object {
        // segmentation model input length
        const val MODEL_INPUT_LENGTH = 400
        // minimum ecg signal length for segmentation
        const val MINIMUM_SAMPLES = 100
        // maximum ecg signal length for segmentation
        const val MAXIMUM_SAMPLES = 400
    }

    protected val logger: LoggerInterface = appLogModule.getLogger("EcgSegmentationModel")

    /**
     * segment maps the returned rows 0 to 3 to P, QRS, T and background, so implementations are
     * expected to return them in that order for a MODEL_INPUT_LENGTH input.
     */
    protected abstract fun segmentInternal(modelType: SegmentationTrainedModelType, complex: FloatArray): Array<FloatArray>

    /**
     * Softmax overwrites rawModelOutput, so the arrays later placed in Success hold probabilities,
     * not raw scores. Any exception becomes a failed Result, which segment rethrows through
     * getOrThrow into its own catch.
     */
    private fun postProcess(rawModelOutput: Array<FloatArray>): Result<EcgSegmentationModel.Segments> = runCatching {
        inplaceSoftmax(rawModelOutput)
        val (pRange, qrsRange, tRange) = EcgSegmentationPostProcessing.postProcess(rawModelOutput)
        EcgSegmentationModel.Segments(pRange, qrsRange, tRange)
    }

    override fun segment(
        modelType: SegmentationTrainedModelType,
        complex: FloatArray,
        offset: Int,
        length: Int,
    ): SegmentationResult {
        if (length < MINIMUM_SAMPLES) {
            return SegmentationResult.Error.SignalTooShort(MINIMUM_SAMPLES)
        }
        if (length > MAXIMUM_SAMPLES) {
            return SegmentationResult.Error.SignalTooLong(MAXIMUM_SAMPLES)
        }

        logger.d {
            "Segmenting ECG signal with length $length and offset $offset"
        }

        return try {
            // center the signal in the model input, padding with its first and last values
            val inputComplex = complex.run {
                val firstValue = get(offset)
                val lastValue = get(offset + length - 1)
                // Example: length 250 gives padStart 75, so indexes 0 to 74 take the first value,
                // 75 to 324 the signal and 325 to 399 the last value. With an odd gap such as
                // length 251, the extra pad sample goes at the end.
                val padStart: Int = (MODEL_INPUT_LENGTH - length) / 2
                // Indexes below padStart lie inside the pad before the signal and take the first
                // value, the rest take the last value, and copyInto then overwrites the middle
                // with the signal.
                val workingArray = FloatArray(MODEL_INPUT_LENGTH) { index ->
                    if (index < padStart) firstValue else lastValue
                }
                copyInto(workingArray, padStart, offset, offset + length)
                workingArray
            }

            val rawModelOutput = segmentInternal(modelType, inputComplex)
            val processedSegments = postProcess(rawModelOutput).getOrThrow()
            val padStart = (MODEL_INPUT_LENGTH - length) / 2
            val original = padStart until padStart + length
            // A range is kept only if both of its ends lie inside the signal; a range that starts
            // or ends in the padding becomes null rather than being clipped.
            val validSegments = processedSegments.run {
                copy(
                    p = p?.takeIf { original.containsRange(it) },
                    qrs = qrs?.takeIf { original.containsRange(it) },
                    t = t?.takeIf { original.containsRange(it) }
                )
            }

            logger.d {
                """ 
                    processed segments: $processedSegments
                    valid segments: $validSegments
                    padStart: $padStart
                """.trimIndent()
            }

            SegmentationResult.Success(
                inputComplex = inputComplex,
                rawModelOutput = mapOf(
                    EcgSegmentationModel.Wave.P to rawModelOutput[0],
                    EcgSegmentationModel.Wave.QRS to rawModelOutput[1],
                    EcgSegmentationModel.Wave.T to rawModelOutput[2],
                    EcgSegmentationModel.Wave.BACKGROUND to rawModelOutput[3],
                ),
                segments = validSegments,
                padStart = padStart
            )
        } catch (ex: Exception) {
            logger.e(ex) { "Failed to segment ECG signal: ${ex.message}" }
            SegmentationResult.Error.Failed(ex)
        }
    }

    fun inplaceSoftmax(data: Array<FloatArray>) {
        // The loop runs over the sample positions of the first row and, for each one, normalizes
        // across every class row, so each sample's class values sum to 1.
        val size = data[0].size
        val classes = size
        for (i in 0 until classes) {
            var sum = 0f
            for (value in data) {
                sum += exp(value[i])
            }
            for (value in data) {
                value[i] = exp(value[i]) / sum
            }
        }
    }

    /**
     * For each sample, returns the index of the class row with the largest value; ties keep the
     * lower index because the comparison is strict.
     */
    fun argmax(data: Array<FloatArray>): IntArray {
        val samples = data[0].size
        val output = IntArray(samples)
        for (sample in 0 until samples) {
            var max = Float.NEGATIVE_INFINITY
            var argmax = 0
            for (c in data.indices) {
                val value = data[c][sample]
                if (value > max) {
                    max = value
                    argmax = c
                }
            }
            output[sample] = argmax
        }
        return output
    }

    data class Transition<T>(val index: Int, val from: T, val to: T)

    /**
     * Each element is compared with its successor before mapping, and index is the position of the
     * new value; for example [a, a, b] gives one Transition(2, a, b).
     */
    fun <T, R> transitions(data: List<T>, mapper: (T) -> R): List<Transition<R>> {
        val size = data.size
        val zip = data.zip(data.subList(1, size))
        return zip.mapIndexedNotNull { index, pair ->
            if (pair.first != pair.second) {
                Transition(
                    index = index + 1,
                    from = mapper(pair.first),
                    to = mapper(pair.second)
                )
            } else null
        }
    }

    /**
     * Returns true when no selected key is greater than the next one under comparator, so equal
     * neighbours pass; empty and single-element inputs count as sorted.
     */
    fun <T, R> Iterable<T>.isSortedBy(selector: (T) -> R, comparator: Comparator<R>): Boolean {
        val iterator = iterator()
        if (!iterator.hasNext()) return true

        var previous = iterator.next()
        if (!iterator.hasNext()) return true

        while (iterator.hasNext()) {
            val current = iterator.next()
            if (comparator.compare(selector(previous), selector(current)) > 0) return false
            previous = current
        }
        return true
    }

    private fun IntRange.containsRange(range: IntRange): Boolean = range.start in this && range.endInclusive in this
}
