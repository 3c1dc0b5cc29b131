/*
 * Signal helpers that run a built CombinedFilter over a whole FloatArray into a destination,
 * compute Pearson correlation through SimpleRegression, take differences between consecutive
 * integers and size a sample window for a pressure span.
 */
package vet.inpulse.core.signalprocessing.math_utils

import vet.inpulse.math.ratioFilter
import vet.inpulse.sigproc.filters.CombinedFilter
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter

fun lowPassSignal(source: FloatArray, dest: FloatArray, fs: Int, filterFreq: Float, order: Int) {
    CombinedFilter(fs).apply {
        // Builds a single Butterworth low-pass stage from the order and cutoff, then runs filtFilt
        // over all source.size samples from index 0 of both arrays.
        add(SimpleFilter(fs, IIR.butter(order, filterFreq, 0f, fs, IIR_TYPE.LOW_PASS)))
    }.filtFilt(source, 0, dest, 0, source.size)
}

fun filtFiltSignal(source: FloatArray, dest: FloatArray, fs: Int, filtBuilder: CombinedFilter.() -> Unit) {
    val filter = CombinedFilter(fs)
    filtBuilder(filter)
    filter.filtFilt(source, 0, dest, 0, source.size)
}

fun <T> List<T>.ratioFilter(minRatio: Double, maxRatio: Double, valueFunction: (T) -> Double): List<T> = ratioFilter(this, minRatio, maxRatio, valueFunction)

fun correlation(xArray: List<Float>, yArray: List<Float>): Double {
    val regression = SimpleRegression()
    // Both lists must have the same size and at least two points, or an IllegalArgumentException
    // is thrown.
    require(!(xArray.size != yArray.size || xArray.size < 2)) { "Wrong parameters" }
    for (i in xArray.indices) {
        regression.addData(xArray[i].toDouble(), yArray[i].toDouble())
    }
    return regression.getR()
}

fun correlation(xArray: FloatArray, offsetX: Int, yArray: FloatArray, offsetY: Int, length: Int): Double {
    val regression = SimpleRegression()
    for (i in 0 until length) {
        // Pairs xArray[offsetX + i] with yArray[offsetY + i] for length points, with no size
        // checks beyond array indexing.
        regression.addData(xArray[offsetX + i].toDouble(), yArray[offsetY + i].toDouble())
    }
    return regression.getR()
}

fun List<Int>.getDeltas(): IntArray =
    if (size > 1) IntArray(size - 1) { this[it + 1] - this[it] } else IntArray(0)

@Suppress("unused")
fun FloatArray.indicesAsDouble() = indices.asSequence().map { it.toDouble() }

/**
 * Number of samples covering [pressureRange] at the given [slope] and [samplingFrequency].
 */
fun getNumSamplesForDesiredPressureWidth(slope: Float, pressureRange: Int, samplingFrequency: Int): Int {
    // The multiplication is done in integers before the float division, and the result is
    // truncated: 40 * 250 / 2.5 gives 4000.
    return (pressureRange * samplingFrequency / slope).toInt()
}
