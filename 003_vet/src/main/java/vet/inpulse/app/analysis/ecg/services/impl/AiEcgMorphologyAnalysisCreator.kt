/*
 * Turns one ECG window into P, QRS and T marker indexes. It asks a segmentation model for the
 * waves and, for each wave the model did not find, places a guessed range in the gap where that
 * wave would sit. create runs the model on the slice of data given by the index range and shifts
 * every detected range back by the model's padStart. It then picks the first branch that matches
 * which waves were found. distributeEvenly splits a gap into equal steps for the guesses,
 * createIndexes flattens the three ranges into marker fields, and buildOutput lists which waves
 * were guessed; a model error is passed on inside an error result.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreator
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreatorResult
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationResult
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.math.length

class AiEcgMorphologyAnalysisCreator(
    private val model: EcgSegmentationModel,
) : EcgMorphologyAnalysisCreator {
    override fun create(
        modelType: SegmentationTrainedModelType,
        indexes: IntRange,
        data: FloatArray,
    ): EcgMorphologyAnalysisCreatorResult {
        // Used both as the slice length handed to the model and as the right-hand bound for
        // guesses placed after the last detected wave, so guessed ranges stay inside the window.
        val length = indexes.length()
        val res = model.segment(
            modelType = modelType,
            complex = data,
            offset = indexes.first,
            length = length,
        )

        return when (res) {
            is SegmentationResult.Success -> {
                val segments: EcgSegmentationModel.Segments = res.segments
                // Subtracting padStart from each detected range puts it in the same 0-to-length
                // frame that the guessed ranges use.
                val padStart: Int = res.padStart

                // Branches are tested top to bottom, so the first matching combination wins; every
                // case with P present is settled before any case without P.
                when {
                    segments.p != null && segments.qrs != null && segments.t != null -> {
                        buildOutput(
                            createIndexes(
                                p = segments.p - padStart,
                                qrs = segments.qrs - padStart,
                                t = segments.t - padStart
                            )
                        )
                    }

                    segments.p != null && segments.qrs != null -> {
                        // T is guessed in the middle third of the gap after QRS; for example, with
                        // QRS ending at 60 and length 90, the step is 10, giving T from 70 to 79.
                        val (tStart, tEnd) = distributeEvenly(
                            numIndexes = 2,
                            start = segments.qrs.last - padStart,
                            end = length,
                        )
                        buildOutput(
                            createIndexes(
                                p = segments.p - padStart,
                                qrs = segments.qrs - padStart,
                                t = tStart until tEnd
                            ),
                            EcgSegmentationModel.Wave.T
                        )
                    }


                    segments.p != null && segments.t != null -> {
                        // QRS is guessed in the middle third of the gap between the end of P and
                        // the start of T.
                        val (qrsStart, qrsEnd) = distributeEvenly(
                            numIndexes = 2,
                            start = segments.p.last - padStart,
                            end = segments.t.first - padStart
                        )
                        buildOutput(
                            createIndexes(
                                p = segments.p - padStart,
                                qrs = qrsStart until qrsEnd,
                                t = segments.t - padStart
                            ),
                            EcgSegmentationModel.Wave.QRS
                        )
                    }

                    segments.p != null -> {
                        // Four points split the gap after P into fifths; QRS takes the second
                        // fifth and T the fourth, leaving empty fifths between them.
                        val (qrsStart, qrsEnd, tStart, tEnd) = distributeEvenly(
                            numIndexes = 4,
                            start = segments.p.last - padStart,
                            end = length,
                        )
                        buildOutput(
                            createIndexes(
                                p = segments.p - padStart,
                                qrs = qrsStart until qrsEnd,
                                t = tStart until tEnd
                            ),
                            EcgSegmentationModel.Wave.QRS,
                            EcgSegmentationModel.Wave.T,
                        )
                    }

                    // QRS present without P falls here when T was found; a lone QRS is handled
                    // by the next branch so its detection is still used.
                    segments.qrs != null && segments.t != null -> {
                        // P is guessed in the middle third of the span from the window start to
                        // the start of the detected QRS.
                        val (pStart, pEnd) = distributeEvenly(
                            numIndexes = 2,
                            start = 0,
                            end = segments.qrs.first - padStart
                        )
                        buildOutput(
                            createIndexes(
                                p = pStart until pEnd,
                                qrs = segments.qrs - padStart,
                                t = segments.t - padStart
                            ),
                            EcgSegmentationModel.Wave.P
                        )
                    }

                    segments.qrs != null -> {
                        // P is guessed in the gap before the detected QRS and T in the gap after it.
                        val (pStart, pEnd) = distributeEvenly(
                            numIndexes = 2,
                            start = 0,
                            end = segments.qrs.first - padStart
                        )
                        val (tStart, tEnd) = distributeEvenly(
                            numIndexes = 2,
                            start = segments.qrs.last - padStart,
                            end = length,
                        )
                        buildOutput(
                            createIndexes(
                                p = pStart until pEnd,
                                qrs = segments.qrs - padStart,
                                t = tStart until tEnd
                            ),
                            EcgSegmentationModel.Wave.P,
                            EcgSegmentationModel.Wave.T,
                        )
                    }

                    segments.t != null -> {
                        // As in the P-only case, but mirrored: the span before T is cut into
                        // fifths, with P in the second fifth and QRS in the fourth.
                        val (pStart, pEnd, qrsStart, qrsEnd) = distributeEvenly(
                            numIndexes = 4,
                            start = 0,
                            end = segments.t.first - padStart,
                        )
                        buildOutput(
                            createIndexes(
                                p = pStart until pEnd,
                                qrs = qrsStart until qrsEnd,
                                t = segments.t - padStart
                            ),
                            EcgSegmentationModel.Wave.P,
                            EcgSegmentationModel.Wave.QRS,
                        )
                    }

                    else -> {
                        // With nothing detected, six points cut the window into sevenths; for
                        // length 70 the points are 10, 20, …, 60, giving P 10..19, QRS 30..39 and
                        // T 50..59.
                        val distributed = distributeEvenly(
                            numIndexes = 6,
                            start = 0,
                            end = length,
                        )
                        buildOutput(
                            createIndexes(
                                p = distributed[0] until distributed[1],
                                qrs = distributed[2] until distributed[3],
                                t = distributed[4] until distributed[5]
                            ),
                            EcgSegmentationModel.Wave.P,
                            EcgSegmentationModel.Wave.QRS,
                            EcgSegmentationModel.Wave.T,
                        )
                    }
                }
            }

            is SegmentationResult.Error -> EcgMorphologyAnalysisCreatorResult.Error(error = res)
        }
    }

    /**
     * Distributes `numIndexes` evenly between `start` and `end`.
     *
     * @param numIndexes The number of indexes to distribute evenly.
     * @param start The start index.
     * @param end The end index.
     * @return A list of `numIndexes` indexes evenly distributed between `start` and `end`.
     */
    fun distributeEvenly(numIndexes: Int, start: Int, end: Int): List<Int> {
        // The step is kept as a float so that each point is truncated only once; for example,
        // start 0, end 10 and two indexes give a step of 3.33 and points 3 and 6. Dividing by
        // numIndexes + 1 keeps every point strictly between start and end when end is well above
        // start.
        val step = (end - start).toFloat() / (numIndexes + 1)
        val indexes = MutableList(numIndexes) { index ->
            start + ((index + 1) * step).toInt()
        }

        return indexes
    }

    /**
     * The missingWaves list keeps the order in which the waves were passed, and it is empty when
     * all three waves were detected.
     */
    private fun buildOutput(
        markers: EcgMorphologyMarkersIndexes,
        vararg missingWaves: EcgSegmentationModel.Wave,
    ) = EcgMorphologyAnalysisCreatorResult.Success(
        markersIndexes = markers,
        missingWaves = missingWaves.asList(),
    )

    /**
     * Shifts both ends of a range by the same amount; for example, 55..70 minus 5 gives 50..65.
     */
    private operator fun IntRange.minus(value: Int) = IntRange(
        start = this.first - value,
        endInclusive = this.last - value,
    )

    /**
     * A guessed range built with until ends one before its second point, so its marker end is that
     * point minus one, while a detected range keeps its own last index.
     */
    private fun createIndexes(
        p: IntRange,
        qrs: IntRange,
        t: IntRange,
    ) = EcgMorphologyMarkersIndexes(
        pInit = p.first,
        pEnd = p.last,
        qrsInit = qrs.first,
        qrsEnd = qrs.last,
        tInit = t.first,
        tEnd = t.last,
    )
}
