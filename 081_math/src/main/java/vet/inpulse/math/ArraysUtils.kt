package vet.inpulse.math

import kotlin.math.pow

import vet.inpulse.math.linalg.Matrix3x3
import vet.inpulse.math.linalg.Vec3
import vet.inpulse.math.linalg.gaussianElimination

fun requireBinaryAndGetMaxLevel(length: Int, level: Int): Int {
    require(isBinary(length)) { "length is not power of 2" }
    val maxLevels = binaryLog(length)
    // The level may equal the log itself, so length 8 allows levels 0 through 3.
    require(level in 0..maxLevels) { "level is out of range of given array" }
    return maxLevels
}

fun fill(data: DoubleArray, offset: Int, length: Int, value: Double) {
    for (i in offset until offset + length) {
        data[i] = value
    }
}

/**
 * Accumulate the sum of the data minus their overall mean and store them on the output Data. Likely used to get a
 * rough idea of the trend of a signal.
 */
fun cumulativeSumMinusMean(input: Data, output: Data = DoubleData(input.length)): Data {
    if (input.isEmpty()) return output
    val mean = mean(input)
    output[0] = input[0] - mean
    (1 until input.length).onEach {
        // Running total of deviations. For input 1, 2, 3 (mean 2) the output is -1, -1, 0.
        output[it] = output.get(it - 1) + input[it] - mean
    }
    return output
}

/**
 * Utility to copy from src to dest. Offset and stride are properties of src.
 */
fun copy(
    src: DoubleArray,
    srcOffset: Int,
    srcStride: Int,
    dest: DoubleArray,
    destOffset: Int,
    destStride: Int,
    length: Int,
) {
    (0 until length).onEach { i ->
        dest[i * destStride + destOffset] = src[i * srcStride + srcOffset]
    }
}

/**
 * Utility to copy from src to dst. Offset and stride are properties of src. Dst stride defaults to 1.
 */
fun copy(
    src: FloatArray,
    dest: FloatArray,
    srcOffset: Int = 0,
    srcStride: Int = 1,
    destOffset: Int = 0,
    destStride: Int = 1,
    length: Int = src.size,
) {
    (0 until length).onEach { i ->
        dest[i * destStride + destOffset] = src[i * srcStride + srcOffset]
    }
}

/**
 * Utility to copy from src to dest indexing src at range.
 */
fun copy(
    src: DoubleArray,
    srcIndexes: IntProgression,
    dest: DoubleArray,
    destOffset: Int,
    destStride: Int,
) {
    // c counts destination slots independently of the source index values.
    var c = 0
    srcIndexes.forEach { i ->
        dest[c * destStride + destOffset] = src[i]
        c++
    }
}

/**
 * Utility to copy from a value at src range to a value at dst range.
 */
fun copy(
    src: DoubleArray,
    srcIndexes: IntProgression,
    dest: DoubleArray,
    destIndexes: IntProgression,
) {
    // zip stops at the shorter progression, so extra indexes on either side are ignored.
    for ((srcIndex, destIndex) in srcIndexes.zip(destIndexes)) {
        dest[destIndex] = src[srcIndex]
    }
}

/**
 * Length of the Int sequence
 */
fun IntProgression.length(): Int {
    return (last - first) / step
}

fun firstOrderPolySquare(a: Double, b: Double): SecondOrderPoly {
    // Coefficients of (a x + b)^2, ordered x^2, x, constant.
    return SecondOrderPoly(a * a, 2 * a * b, b * b)
}

/**
 * Find the stationary point of the quadratic function. This point is likely a minimum.
 */
fun leastSquaresFit(xs: Sequence<Double>, ys: Sequence<Double>): Double {
    return xs.zip(ys).map { (x, y) ->
        firstOrderPolySquare(-x, y)
    }.reduce(SecondOrderPoly::plus).let {
        -it.b / (2 * it.a)
    }
}

fun secondOrderPolyFit(xs: Sequence<Double>, ys: Sequence<Double>): SecondOrderPoly {
    data class Accumulator(
        var n: Double = 0.0, var Ex: Double = 0.0, var Ex2: Double = 0.0,
        var Ex3: Double = 0.0, var Ex4: Double = 0.0, var Ey: Double = 0.0,
        var Eyx: Double = 0.0, var Eyx2: Double = 0.0
    )

    val s = Accumulator()
    xs.zip(ys).forEach { (x, y) ->
        s.n++
        s.Ex += x; s.Ex2 += x.pow(2)
        s.Ex3 += x.pow(3)
        s.Ex4 += x.pow(4)
        s.Ey += y
        s.Eyx += y * x
        s.Eyx2 += y * x.pow(2)
    }
    // Sequences are only counted by consuming them, so the size check runs after the pass. Fewer
    // than three points leave the 3x3 system without a unique solution.
    require(s.n >= 3) { "Sequences have less than the required 3 data points" }
    // These are the normal equations for y = c + b x + a x^2. Rows and columns are ordered by
    // powers of x from 0 to 2.
    val system = Matrix3x3(
        doubleArrayOf(
            s.n, s.Ex, s.Ex2,
            s.Ex, s.Ex2, s.Ex3,
            s.Ex2, s.Ex3, s.Ex4
        )
    )
    val values = Vec3(s.Ey, s.Eyx, s.Eyx2)
    return gaussianElimination(system, values).let {
        // The solution comes back as constant, linear and quadratic terms in x, y and z. It is
        // reversed here into highest-power-first order.
        SecondOrderPoly(it.z, it.y, it.x)
    }
}

/**
 * Filter a List by considering its values and filtering out their ratios that are not between minRatio and maxRatio.
 * Note that the first value can't be 0.
 */
inline fun <T> ratioFilter(
    items: List<T>,
    minRatio: Double,
    maxRatio: Double,
    crossinline valueFunction: (T) -> Double
): List<T> {
    val filtered = arrayListOf<T>()
    if (items.isEmpty()) return filtered
    var last = valueFunction(items.first())
    require(last != 0.0) { "first value can't be 0" }
    // The first item only serves as the starting reference and is never added to the result.
    items.subList(1, items.size).forEach { it ->
        val v = valueFunction(it)
        // Zero values are skipped without updating the reference, so the next division stays
        // defined.
        if (v == 0.0) return@forEach
        // The ratio is taken against the last kept value, not the previous item, so a rejected
        // item never becomes the reference.
        val r = v / last
        if (r in minRatio..maxRatio) {
            filtered.add(it)
            last = v
        }
    }
    return filtered
}

/**
 * Transpose a 2 dimensional array.
 */
fun transpose(data: Array<DoubleArray>): Array<DoubleArray> {
    val n = data.size
    // Throws on an empty outer array. Every row is read with the first row's length.
    val m = data.first().size
    val out = Array(m) { DoubleArray(n) }
    for (i in 0..<n) {
        for (j in 0..<m) {
            out[j][i] = data[i][j]
        }
    }
    return out
}
