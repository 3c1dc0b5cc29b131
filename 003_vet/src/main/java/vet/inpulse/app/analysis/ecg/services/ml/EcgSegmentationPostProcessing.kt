/*
 * Turns softmax scores into at most one inclusive index range each for P, QRS and T. postProcess
 * labels each sample with its top class, extractRegion splits each label's runs into start and end
 * lists, and sumconf keeps the run with the highest summed score for its class. QRS is picked
 * first, then P runs must end by its start and T runs must start at or after its end; with no QRS,
 * P and T are left unfiltered.
 */
package vet.inpulse.app.analysis.ecg.services.ml

import kotlin.ranges.IntRange

object EcgSegmentationPostProcessing {
    fun changeMask(
        sample: IntArray
    ): Triple<List<List<Int>>, List<List<Int>>, List<List<Int>>> {
        return Triple(
            extractRegion(sample, 0), // P
            extractRegion(sample, 1), // QRS
            extractRegion(sample, 2)  // T
        )
    }

    private fun getIndex(waveType: EcgSegmentationModel.Wave): Int? {
        return when (waveType) {
            EcgSegmentationModel.Wave.P -> 0
            EcgSegmentationModel.Wave.QRS -> 1
            EcgSegmentationModel.Wave.T -> 2
            else -> null
        }
    }

    fun sumconf(
        softmaxPred: Array<FloatArray>,
        wave: List<List<Int>>,
        waveType: EcgSegmentationModel.Wave
    ): IntRange? {
        val index = getIndex(waveType) ?: return null
        // wave[0] holds run starts and wave[1] their inclusive ends, so a run is summed from start
        // through end; ties keep the earliest run.
        if (wave[0].isEmpty()) return null
        // Pick the region with the highest summed confidence for this wave
        var maxSum = Float.NEGATIVE_INFINITY
        var bestIndex = 0
        for (i in 0 until wave[0].size) {
            val regionSum = softmaxPred[index].slice(wave[0][i] until wave[1][i] + 1).sum()
            if (regionSum > maxSum) {
                maxSum = regionSum
                bestIndex = i
            }
        }
        return wave[0][bestIndex]..wave[1][bestIndex]
    }

    fun postProcess(
        softmaxPred: Array<FloatArray>
    ): Triple<IntRange?, IntRange?, IntRange?> {
        // softmaxPred is indexed [class][sample]; each sample gets its highest-scoring class, the
        // first on ties, or 3 when there are no classes.
        val samplePred = IntArray(softmaxPred[0].size) { i ->
            softmaxPred.indices.maxByOrNull { softmaxPred[it][i] } ?: 3
        }

        val (p, qrs, t) = changeMask(samplePred)
        samplePred.fill(3) // Reset background

        val qrsSeg = sumconf(softmaxPred, qrs, EcgSegmentationModel.Wave.QRS) ?: return Triple(
            sumconf(softmaxPred, p, EcgSegmentationModel.Wave.P),
            null,
            sumconf(softmaxPred, t, EcgSegmentationModel.Wave.T)
        )

        val newP = listOf(mutableListOf<Int>(), mutableListOf<Int>())
        val newT = listOf(mutableListOf<Int>(), mutableListOf<Int>())

        // Filter P waves before QRS
        for (i in p[0].indices) {
            // Only P runs ending at or before the QRS start are kept; e.g. QRS 40..60 keeps P
            // 10..40 but drops 70..80.
            if (p[1][i] <= qrsSeg.first) {
                newP[0].add(p[0][i])
                newP[1].add(p[1][i])
            }
        }

        // Filter T waves after QRS
        for (i in t[0].indices) {
            if (t[0][i] >= qrsSeg.last) {
                newT[0].add(t[0][i])
                newT[1].add(t[1][i])
            }
        }

        return Triple(
            sumconf(softmaxPred, newP, EcgSegmentationModel.Wave.P),
            qrsSeg,
            sumconf(softmaxPred, newT, EcgSegmentationModel.Wave.T)
        )
    }

    private fun extractRegion(sample: IntArray, value: Int): List<List<Int>> {
        // Padding with false at both ends lets runs touching an edge still yield a start and an
        // end; e.g. labels [3,0,0,3] for value 0 give starts [1] and ends [2].
        val mask = BooleanArray(sample.size + 2)
        sample.indices.forEach { i ->
            mask[i + 1] = sample[i] == value
        }

        val diff = mutableListOf<Int>()
        for (i in 1 until mask.size) {
            if (mask[i] != mask[i - 1]) {
                diff.add(i - 1)
            }
        }

        val first = diff.filterIndexed { idx, _ -> idx % 2 == 0 }
        val second = diff.filterIndexed { idx, _ -> idx % 2 == 1 }.map { it - 1 }

        return listOf(first, second)
    }
}
