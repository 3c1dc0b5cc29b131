/*
 * Provides free functions for generating, measuring and reshaping sampled signals held in Double
 * and Float arrays or in Data views. Most array functions take an offset, stride and length and
 * reach sample i through element(), so one loop serves both contiguous arrays and interleaved
 * channels; the short overloads pass offset 0 and stride 1 and usually allocate the output.
 * Generators such as ramp, signalSin and step write into an array the caller owns, and the
 * statistics reduce a strided range to one number. findPeaks chains diff, sorting, pruning and
 * curve fits to locate maxima. None of the functions keeps state between calls.
 */
package vet.inpulse.math

import kotlin.math.*

inline fun <T> List<T>.findIndexes(predicate: (T) -> Boolean): List<Int> {
    // Collects, in ascending order, the positions whose element satisfies predicate. For example,
    // [5, -1, 7] with { it > 0 } gives [0, 2].
    return this.foldIndexed(mutableListOf<Int>()) { i, acc, v ->
        if (predicate(v)) acc.add(i)
        acc
    }
}

/**
 * Lazily yields the values at the indices of range. generateSequence stops at the first null, so
 * the first index at or past the array end ends the sequence. Callers can therefore pass a range
 * whose upper bound reaches size.
 */
fun DoubleArray.filterByIndex(range: IntProgression): Sequence<Double> {
    var currentIndex = range.first
    return generateSequence {
        if (currentIndex > range.last)
            return@generateSequence null

        val d = if (currentIndex < this.size) {
            this[currentIndex]
        } else {
            null
        }
        currentIndex += range.step
        d
    }
}

/**
 * Writes a unit impulse of length samples at the given stride: 1.0 at the first slot and 0.0 at
 * every later one.
 */
fun impulse(out: DoubleArray, offset: Int, stride: Int, length: Int) {
    out[offset] = 1.0
    for (i in 1 until length)
        out[element(offset, stride, i)] = 0.0
}

fun impulse(length: Int): DoubleArray {
    val impulse = DoubleArray(length)
    impulse[0] = 1.0
    return impulse
}

/**
 * Fills the strided range with +1, -1, +1, and so on, which is a tone at half the sampling rate.
 */
fun nyquist(out: DoubleArray, offset: Int, stride: Int, length: Int) {
    for (i in 0 until length)
        out[element(offset, stride, i)] = (-1.0).pow(i)
}

fun nyquist(length: Int): DoubleArray {
    val nyquist = DoubleArray(length)
    nyquist(nyquist, 0, 1, length)
    return nyquist
}

/**
 * Phase grows by 2π·frequency/samplingRate per sample. For samplingRate 8 and frequency 1, each
 * step is π/4, so one cycle spans 8 samples.
 */
fun signalSin(out: DoubleArray, offset: Int, stride: Int, length: Int, samplingRate: Int,
              frequency: Double = 1.0, initialPhase: Double = 0.0,
              amplitude: Double = 1.0) {
    val pi2 = Math.PI * 2
    val step = pi2 / samplingRate
    val phaseStep = frequency * step
    var phase = initialPhase

    for (i in 0 until length) {
        out[element(offset, stride, i)] = amplitude * sin(phase)
        phase += phaseStep

        // Keeps phase near [0, 2π] so that it does not lose precision on long signals. Only one 2π
        // is subtracted per sample.
        if (phase > pi2)
            phase -= pi2
    }
}

fun signalSin(length: Int, samplingRate: Int, frequency: Double = 1.0,
              initialPhase: Double = 0.0, amplitude: Double = 1.0): DoubleArray {
    val out = DoubleArray(length)
    signalSin(out, 0, 1, length, samplingRate, frequency, initialPhase, amplitude)
    return out
}

/**
 * The require bounds element(offset, stride, length), the slot one past the last sample that is
 * written.
 */
fun ramp(out: DoubleArray, offset: Int, stride: Int, length: Int,
         initialValue: Double = 0.0, finalValue: Double = 1.0) {
    require(out.size >= element(offset, stride, length)) { "output array is too small for given offset, stride and length" }
    // finalValue is the span added on top of initialValue over the whole ramp
    val step = finalValue / (length - 1)
    // For example, ramp(5, 2.0, 4.0) uses a step of 1.0 and gives 2, 3, 4, 5, 6, because
    // finalValue is a span here.
    for (i in 0 until length) {
        val index = element(offset, stride, i)
        out[index] = initialValue + step * i
    }
}

fun ramp(length: Int, initialValue: Double = 0.0, finalValue: Double = 1.0): DoubleArray {
    val ramp = DoubleArray(length)
    ramp(ramp, 0, 1, length, initialValue, finalValue)
    return ramp
}

/**
 * Turns the absolute endpoints into the span that ramp expects, so both endpoints are hit exactly.
 * For example, linspace(5, 0.0, 1.0) gives 0, 0.25, 0.5, 0.75, 1.
 */
fun linspace(length: Int, output: DoubleArray, offset: Int = 0, stride: Int = 1,
             initialValue: Double = 0.0, finalValue: Double = 1.0) =
        ramp(output, offset, stride, length, initialValue, finalValue - initialValue)

fun linspace(length: Int, initialValue: Double = 0.0, finalValue: Double = 1.0): DoubleArray {
    val out = DoubleArray(length)
    linspace(length, out, 0, 1, initialValue, finalValue)
    return out
}

/**
 * Samples before position stepOffset get initialValue and the rest get finalValue. A stepOffset of
 * 0 or less makes the whole range finalValue.
 */
fun step(out: DoubleArray, offset: Int, stride: Int, length: Int,
         stepOffset: Int = 0, initialValue: Double = 0.0,
         finalValue: Double = 1.0) {
    for (i in 0 until length)
        out[element(offset, stride, i)] = if (i < stepOffset) initialValue else finalValue
}

fun step(length: Int, stepOffset: Int = 0, initialValue: Double = 0.0,
         finalValue: Double = 1.0): DoubleArray {
    val step = DoubleArray(length)
    step(step, 0, 1, length, stepOffset, initialValue, finalValue)
    return step
}

/**
 * Evaluates 3x² − 2x³ at x = i/(length − 1) and pins the last sample to exactly 1.0. For length 5
 * this gives 0, 0.15625, 0.5, 0.84375, 1.
 */
fun smoothstep(data: Data) {
    for (i in 0 until (data.length - 1)) {
        val x = i.toDouble() / (data.length - 1)
        data[i] = x * x * (3 - 2 * x)
    }
    data[data.length - 1] = 1.0
}

fun smoothstep(length: Int): DoubleData {
    val data = DoubleArray(length).asData()
    smoothstep(data)
    return data
}

/**
 * Multiplies 1 through n in Int arithmetic. Results above 12! do not fit in Int and wrap around
 * silently.
 */
fun factorial(n: Int): Int {
    require(n > 0) { "n must be positive" }
    var v = 1;
    for (i in 1..n) {
        v *= i;
    }
    return v;
}

/**
 * Closed form for 1 + 2 + … + n. For example, n = 4 gives 10. diff uses it to locate blocks in its
 * packed buffer.
 */
fun consecutiveSum(n: Int): Int {
    require(n > 0) { "n must be positive" }
    return n * (n + 1) / 2;
}

/**
 * Maps a logical sample position to an array index. For example, offset 3, stride 2 and index 4
 * give 11.
 */
inline fun element(offset: Int, stride: Int, index: Int): Int = index * stride + offset;

/**
 * Doubles k until it reaches n, then checks whether n is exactly that power of two. For example, 8
 * gives 3, while 6 gives -1 because k stops at 8. Values of 0 or below, and any other non-power,
 * give -1.
 */
fun binaryLog(n: Int): Int {
    var k = 1;
    var logN = 0;
    while (k < n) {
        k *= 2;
        logN++;
    }
    val nTest = 1 shl logN;
    if (n != nTest)
        return -1;
    return logN;
}

/**
 * True for 2, 4, 8 and so on. 1 gives false because its log is 0.
 */
fun isBinary(n: Int): Boolean = binaryLog(n) > 0;

@JvmName("intIsBinary")
fun Int.isBinary(): Boolean = isBinary(this);

/**
 * An empty view gives 0.0 rather than NaN.
 */
fun mean(data: Data): Double {
    if (data.isEmpty()) return 0.0;
    var acc = 0.0;
    for (i in 0 until data.length)
        acc += data[i];
    return acc / data.length;
}

fun mean(data: DoubleArray, offset: Int = 0, stride: Int = 1, length: Int = data.size): Double =
        mean(data.asData(offset, stride, length))

fun mean(data: FloatArray, offset: Int = 0, stride: Int = 1, length: Int = data.size): Float =
        mean(data.asData(offset, stride, length)).toFloat()

fun mean(data: DoubleArray, offset: Int, length: Int): Double = mean(data, offset, 1, length)

fun mean(data: DoubleArray): Double = mean(data, 0, 1, data.size)

/**
 * Starts at negative infinity, so an empty view returns negative infinity. NaN elements never
 * replace the running maximum.
 */
fun max(data: Data): Double {
    var max = Double.NEGATIVE_INFINITY;
    for (i in 0 until data.length) {
        val v = data[i];
        if (v > max)
            max = v;
    }
    return max;
}

/**
 * Scales every element so that the largest, taken as the signed maximum, becomes max. For example,
 * [1, 2, 4] with max 8 uses ratio 2 and gives [2, 4, 8]. A largest value of 0 leaves the data
 * unchanged.
 */
fun rescaleInplace(data: Data, max: Double) {
    val dataMax = max(data);
    val ratio = if (dataMax != 0.0) { max / dataMax } else { 1.0 };
    transformInplace(data) { it * ratio };
}

/**
 * norm −1 returns the signed maximum, not the largest magnitude. Positive p returns
 * (Σ|v|^p)^(1/p). For [3, −4], norm 2 gives 5 and norm −1 gives 3. Zero and any other negative
 * value are rejected.
 */
fun norm(data: DoubleArray, offset: Int, stride: Int, length: Int, norm: Int): Double {
    requirePositiveStride(stride);
    if (norm == -1) {
        var max = Double.NEGATIVE_INFINITY;
        for (i in 0 until length) {
            val v = data[element(offset, stride, i)];
            if (v > max)
                max = v;
        }
        return max;
    }

    require(norm > 0, { "Zero norm not supported" });
    var acc = 0.0;
    for (i in 0 until length) {
        val v = data[element(offset, stride, i)];
        acc += abs(v).pow(norm);
    }
    return acc.pow(1.0 / norm);
}

/**
 * Divides each sample by the L2 norm of the same source range. An all-zero range makes that norm
 * 0, so every output is NaN.
 */
fun l2normalize(data: DoubleArray, srcOffset: Int, srcStride: Int,
                dest: DoubleArray,
                destOffset: Int, destStride: Int,
                length: Int) {
    val l2norm = norm(data, srcOffset, srcStride, length, 2);
    for (i in 0 until length) {
        val v = data[element(srcOffset, srcStride, i)];
        dest[element(destOffset, destStride, i)] = v / l2norm;
    }
}

fun l2normalize(data: DoubleArray, srcOffset: Int, dest: DoubleArray,
                destOffset: Int, length: Int) =
        l2normalize(data, srcOffset, 1, dest, destOffset, 1, length);

fun l2normalize(data: DoubleArray, dest: DoubleArray) {
    require(dest.size >= data.size, { "destination can't fit data" });
    l2normalize(data, 0, 1, dest, 0, 1, data.size);
}

fun l2normalize(data: DoubleArray): DoubleArray {
    val dest = DoubleArray(data.size);
    l2normalize(data, 0, 1, dest, 0, 1, data.size);
    return dest;
}

/**
 * Root of the mean of squares. For [3, 4] this is sqrt(12.5) ≈ 3.536. A length of 0 gives 0/0,
 * which is NaN.
 */
fun rms(data: DoubleArray, offset: Int, stride: Int, length: Int): Double {
    requirePositiveStride(stride);
    var acc = 0.0;
    for (i in 0 until length) {
        val v = data[element(offset, stride, i)];
        acc += v.pow(2);
    }
    acc /= length;
    return sqrt(acc);
}

fun rms(data: DoubleArray, offset: Int, length: Int): Double = rms(data, offset, 1, length);

fun rms(data: DoubleArray): Double = rms(data, 0, 1, data.size);

/**
 * Writes length − n values of the nth forward difference. When dest is data and shiftOutput is
 * false, each write lands on a sample that was already read and is not read again, which makes
 * in-place use work. With shiftOutput, result i is stored at i + n, so slots 0..n−1 are never
 * written.
 */
fun diff(data: DoubleArray, n: Int, dest: DoubleArray = data, shiftOutput: Boolean = false,
         length: Int = data.size, srcOffset: Int = 0, srcStride: Int = 1,
         destOffset: Int = 0, destStride: Int = 1) {
    requirePositiveStride(srcStride);
    requirePositiveStride(destStride);
    require(n > 0, { "can only do positive n diffs" });

    // Layout of temp: the block of order k differences has n+1−k entries and starts at
    // consecutiveSum(n+1−k) − 1. The raw samples fill the last n+1 slots. For n = 2, temp has 5
    // slots and the samples sit at 2..4.
    val shift: Int = if (shiftOutput) n else 0;
    // temp keeps every order of differences packed one after another, the raw samples last
    val temp = DoubleArray(consecutiveSum(n + 1) - 1);
    val tempOffset = consecutiveSum(n) - 1;
    for (i in 0 until (length - n)) {
        for (k in 0..n)
            temp[tempOffset + k] = data[element(srcOffset, srcStride, i + k)];

        // Each pass turns a block of j+1 values into j differences in the block just before it,
        // until the order n−1 pair sits at temp[0..1]. For n = 2 the result is x2 − 2·x1 + x0.
        for (j in n downTo 2) {
            val tempSrcOffset = consecutiveSum(j) - 1;
            val tempDestOffset = consecutiveSum(j - 1) - 1;
            for (k in 0 until j) {
                val a = temp[tempSrcOffset + k];
                val b = temp[tempSrcOffset + k + 1];
                temp[tempDestOffset + k] = b - a;
            }
        }

        dest[element(destOffset, destStride, i + shift)] = temp[1] - temp[0];
    }
}

fun diff(data: DoubleArray, n: Int, shiftOutput: Boolean = false,
         length: Int = data.size, offset: Int = 0, stride: Int = 1): DoubleArray {
    val dest = DoubleArray(length)
    diff(data, n, dest, shiftOutput, length, offset, stride, 0, 1)
    return dest
}

/**
 * Splits peaks into two parallel arrays: the positions converted to Double, and the values.
 */
fun List<IndexedValue<Double>>.toLocPeaks(): Pair<DoubleArray, DoubleArray> {
    val locs = DoubleArray(size)
    val peaks = DoubleArray(size)
    forEachIndexed { i, peak ->
        locs[i] = peak.index.toDouble()
        peaks[i] = peak.value
    }
    return Pair(locs, peaks)
}

/**
 * Returns detected peaks ordered by descending height of the analysed data. The values in the
 * result come from the original signal, even when doubleSided analyses |signal − mean| instead.
 */
fun findPeaks(signal: DoubleArray, minPeakHeight: Double = Double.MIN_VALUE,
              minPeakDistance: Int = 1, minPeakWidth: Double = 1.0,
              maxPeakWidth: Double = Double.POSITIVE_INFINITY,
              doubleSided: Boolean = false): List<IndexedValue<Double>> {
    require(signal.size > 1, { "no data available" })
    val data = if (!doubleSided) {
        require(signal.minOrNull()!! >= 0, { "data contains negative values. use doubleSided = true" })
        signal
    } else {
        val mean = mean(signal)
        DoubleArray(signal.size) { abs(signal[it] - mean) }
    }

    // With the shift, df1[i] is data[i] − data[i−1]. Slot 0 is never written, so it copies its
    // neighbour.
    val df1 = diff(data, 1, true)
    df1[0] = df1[1]

    // df2[i] is the second difference centred on i−1. Slots 0 and 1 are unwritten, so they copy
    // slot 2.
    val df2 = diff(data, 2, true)
    df2[0] = df2[2]
    df2[1] = df2[2]

    val indexes = ArrayList<Int>();
    for (i in 1 until data.size) {
        // Sample i−1 is a candidate when the slope into it and the slope out of it differ in sign
        // and the curve is concave there. For data [0, 1, 3, 2, 0], i = 3 gives df1 2·(−1) ≤ 0 and
        // df2 −3, so index 2 is kept.
        val isD1ChangingSignal = df1[i] * df1[i - 1] <= 0
        val isD2Negative = df2[i] < 0

        if (isD1ChangingSignal && isD2Negative)
            indexes.add(i - 1)
    }

    indexes.retainAll { data[it] > minPeakHeight }
    // Sorting tallest first lets the pruning, which keeps earlier positions, favour higher peaks.
    indexes.sortByDescending { data[it] }

    // The key is a position in indexes and the list holds its distance to every position. The
    // entry for itself is Int.MAX_VALUE so that it never counts as close.
    val distances = HashMap<Int, List<Int>>()
    indexes.indices.forEach { i ->
        val list = ArrayList<Int>()
        val x = indexes[i]
        indexes.indices.forEach { j ->
            if (i == j) {
                list.add(Int.MAX_VALUE)
            }
            else {
                val y = indexes[j]
                val distance = x - y
                list.add(abs(distance))
            }
        }
        distances[i] = list
    }

    val shouldRunPruning = distances.any { entry -> entry.value.any { it < minPeakDistance } }

    if (shouldRunPruning)
        findPeaksPrune(distances, indexes, minPeakDistance)

    val n = indexes.size
    val np = data.size
    var pp = DoubleArray(3) { 0.0 }

    var h = 0.0
    var xm = 0.0

    val indexesToRemove = mutableSetOf<Int>()
    for (i in 0 until n) {
        // The window spans minPeakDistance/2 samples on each side, clamped at 0. The upper bound
        // may equal the array size, and filterByIndex stops there.
        val lowerBound = floor(max(indexes[i].toDouble() - minPeakDistance / 2.0, 0.0)).toInt()
        val higherBound = ceil(min(indexes[i].toDouble() + minPeakDistance / 2.0, np.toDouble())).toInt()
        val ind = (lowerBound..higherBound)
        val isNotLocalMaxima = data.filterByIndex(ind).any { it > data[indexes[i]] }

        // If a neighbour is higher, the peak is refined with a fitted parabola. Its apex, −b/(2a)
        // for a·x² + b·x + c, becomes the location xm and the height h.
        if (isNotLocalMaxima) {
            val poly = secondOrderPolyFit(ind.asSequence().map { it.toDouble() },
                    data.filterByIndex(ind))
            xm = -poly.b / (2 * poly.a)
            h = poly.eval(xm)
            pp[0] = poly.a
            pp[1] = poly.b
            pp[2] = poly.c
        }
        else {
            // Otherwise the sample itself is the apex. A single curvature a is fitted for y − h =
            // a·(x − xm)². Only pp[0] is read below.
            h = data[indexes[i]]
            xm = indexes[i].toDouble()
            fill(pp, 0, pp.size, 0.0)

            val xs = ind.asSequence().map { (it - xm) * (it - xm) }
            val ys = data.filterByIndex(ind).map { it - h }
            pp[0] = leastSquaresFit(xs, ys)
            pp[1] = -2 * pp[0] * xm
            pp[2] = (h * pp[0]) * (xm * xm)
        }

        // The width derives from the curvature. For example, a = −0.25 gives sqrt(4) + 1 = 3.
        val width = (sqrt(abs(1 / pp[0])) + 1)
        // A peak is rejected if its width is out of range, the parabola opens upward, the apex is
        // too low, the sample falls below 99% of the apex, or the apex lies more than
        // minPeakDistance/2 from the sample. That half distance uses Int division, so 3 becomes 1.
        if (width > maxPeakWidth || width < minPeakWidth || pp[0] > 0
                || h < minPeakHeight || data[indexes[i]] < (0.99 * h)
                || abs(indexes[i] - xm) > (minPeakDistance / 2))
            indexesToRemove.add(indexes[i])
    }

    indexes.retainAll { !indexesToRemove.contains(it) }

    return indexes.map { IndexedValue(it, signal[it]) }
}

// Walks the peaks in order and drops every not yet visited peak closer than minPeakDistance
private fun findPeaksPrune(distances: HashMap<Int, List<Int>>,
                           indexes: MutableList<Int>,
                           minPeakDistance: Int) {
    // Nodes are positions in indexes, not sample indexes. Each visited node removes its unvisited
    // close neighbours from the result and from nodeToVisit, so a removed peak never removes
    // others.
    val nodeToVisit = mutableSetOf<Int>()
    // mutableSetOf keeps insertion order, so first() always takes the lowest remaining position,
    // which is the tallest peak not yet handled.
    nodeToVisit.addAll(0 until distances.size)
    val visited = mutableSetOf<Int>()

    val indexesPruned = mutableListOf<Int>()
    indexesPruned.addAll(indexes)

    while (nodeToVisit.isNotEmpty()) {
        val node = nodeToVisit.first()
        val d = distances[node]!!
        visited.add(node)
        nodeToVisit.remove(node)

        // Positions nearer than minPeakDistance. A node's own entry is Int.MAX_VALUE, so it never
        // lists itself.
        val close = d.findIndexes { it < minPeakDistance }
        val neighs = close.filter { !visited.contains(it) }

        if (neighs.isNotEmpty()) {
            val neighsIndexes = neighs.map { i -> indexes[i] }
            // Removal matches sample indexes. These are unique, so only the chosen neighbours
            // disappear.
            indexesPruned.retainAll { !neighsIndexes.contains(it) }
            nodeToVisit.removeAll(neighs)
        }
    }

    // Writes the result back into the caller's list, which is how findPeaks sees the pruned peaks.
    indexes.clear()
    indexes.addAll(indexesPruned)
}

/**
 * Cubic Hermite interpolation. Interior tangents average the two adjacent secant slopes, and the
 * end tangents use the one-sided slope. For x = [0, 1, 2] and y = [0, 1, 0], xi 0.5 gives 0.625.
 */
fun splineInterpolate(x: DoubleArray, y: DoubleArray, xi: DoubleArray, yi: DoubleArray) {
    require(x.size > 1, { "must be at least size 2" })
    require(x.size == y.size, { "x and y must have same size" })
    require(xi.size == yi.size, { "xi and yi must have same size" })

    val n = x.size;
    val m = DoubleArray(n);
    for (i in 1 until (n - 1)) {
        val h1 = x[i] - x[i - 1];
        require(h1 > 0, { "Control points must have only increasing values of x" })
        val h2 = x[i + 1] - x[i]
        val d1 = (y[i] - y[i - 1]) / h1
        val d2 = (y[i + 1] - y[i]) / h2
        m[i] = 0.5 * (d1 + d2)
    }

    m[0] = (y[1] - y[0]) / (x[1] - x[0])
    m[n - 1] = (y[n - 1] - y[n - 2]) / (x[n - 1] - x[n - 2])

    for ((ind, ix) in xi.withIndex()) {
        // determine the position
        var mi = 0
        // Advances to the segment that holds ix. mi stops at n−2, so points past the last control
        // point extrapolate with the last segment, and points before x[0] use the first segment
        // with t < 0.
        while (mi < (x.size - 2) && ix >= x[mi + 1]) {
            mi++;
            if (ix == x[mi])
                yi[ind] = x[mi]
        }

        val h = x[mi + 1] - x[mi]
        val t = (ix - x[mi]) / h

        // Blends the two end values and their scaled tangents with the Hermite basis h00, h10, h01
        // and h11.
        yi[ind] = y[mi] * h00(t) + h * m[mi] * h10(t) + y[mi + 1] * h01(t) + h * m[mi + 1] * h11(t)
    }
}

/**
 * Each output averages the samples from i − window to i + window. The range is clamped to the
 * first and last sample, so the window shrinks near the edges.
 */
fun movavg(data: DoubleArray, srcOffset: Int, srcStride: Int,
           dest: DoubleArray,
           destOffset: Int, destStride: Int,
           length: Int,
           window: Int) {
    for (i in 0 until length) {
        // The bounds are array indices, and stepping by srcStride keeps every visited index on the
        // strided grid.
        val minIndex = max(element(srcOffset, srcStride, i - window), element(srcOffset, srcStride, 0))
        val maxIndex = min(element(srcOffset, srcStride, i + window), element(srcOffset, srcStride, length - 1))
        val progression = (minIndex..maxIndex) step srcStride

        var acc = 0.0
        val n = progression.length() + 1
        for (i in progression)
            acc += data[i]

        dest[element(destOffset, destStride, i)] = acc / n
    }
}

/**
 * Each output is the median of the samples within window positions on either side, clamped at the
 * ends like movavg.
 */
fun movmedian(data: DoubleArray, srcOffset: Int, srcStride: Int,
              dest: DoubleArray,
              destOffset: Int, destStride: Int,
              length: Int,
              window: Int) {
    requirePositiveStride(srcStride)
    requirePositiveStride(destStride)
    require(window % 2 == 0, { "window must be even" })

    // temp holds the widest possible window. Unused slots are set to negative infinity and are
    // left out of the sort, so near the edges the median is taken from the filled slots only.
    val temp = DoubleArray(2 * window + 1)
    for (i in 0 until length) {
        val minIndex = max(element(srcOffset, srcStride, i - window), element(srcOffset, srcStride, 0))
        val maxIndex = min(element(srcOffset, srcStride, i + window), element(srcOffset, srcStride, length - 1))
        val progression = (minIndex..maxIndex) step srcStride

        var c = 0
        fill(temp, 0, temp.size, Double.NEGATIVE_INFINITY)
        for (i in progression) {
            // The progression already holds array indices.
            temp[c] = data[i]
            c++
        }
        // With c odd, temp[c/2] is the middle value. With c even, it is the upper of the two
        // middle values. For window 2 at i = 0, c = 3 and temp[1] is taken.
        temp.sort(0, c)

        dest[element(destOffset, destStride, i)] = temp[c / 2]
    }
}

/**
 * Piecewise linear interpolation. Values outside [x first, x last] are extrapolated from the
 * nearest pair of control points. At least two control points are needed.
 */
fun linearInterpolate(x: DoubleArray, y: DoubleArray, xi: DoubleArray,
                      yi: DoubleArray) {
    require(x.size == y.size, { "x.size != y.size" })
    require(xi.size == yi.size, { "xi.size != yi.size" })
    for (i in 0 until (x.size - 1)) {
        require(x[i] < x[i + 1], { "values of x must be strictly increasing" })
    }

    for ((ind, interpX) in xi.withIndex()) {
        var c1Index = -1
        // Finds the first control point at or beyond interpX and pairs it with the point before
        // it. For x = [0, 2, 4], interpX 3 selects indices 1 and 2.
        for ((j, controlX) in x.withIndex()) {
            if (interpX <= controlX) {
                c1Index = max(0, j - 1)
                break
            }
        }

        if (c1Index == -1) {
            c1Index = x.size - 1
        }

        var c2Index: Int
        // Past the last point, the pair becomes the last two points. For example, y = [0, 10, 20]
        // at interpX 5 gives ratio 1.5 and 25.
        if (c1Index >= x.size - 1) {
            c2Index = c1Index
            c1Index--
        } else {
            c2Index = c1Index + 1
        }
        val x1 = x[c1Index]
        val y1 = y[c1Index]
        val x2 = x[c2Index]
        val y2 = y[c2Index]

        val total = x2 - x1
        val part = (interpX - x1)
        val ratio = part / total

        val calcY = (y1 + ((y2 - y1) * ratio))

        yi[ind] = calcY
    }
}

/**
 * Resamples y to newSize evenly spaced points over the same index range. For size 3 to 5, xi is 0,
 * 0.5, 1, 1.5, 2.
 */
fun linearInterpolate(y: DoubleArray, newSize: Int): DoubleArray {
    val yi = DoubleArray(newSize)
    val x = linspace(y.size, initialValue = 0.0, finalValue = (y.size - 1).toDouble())
    val xi = linspace(newSize, initialValue = 0.0, finalValue = (y.size - 1).toDouble())
    linearInterpolate(x, y, xi, yi)
    return yi
}

/**
 * Sample standard deviation with divisor length − 1. Fewer than two samples return 0.0. For [2, 4,
 * 4, 4, 5, 5, 7, 9] the result is sqrt(32/7) ≈ 2.138.
 */
fun stddev(data: DoubleArray, srcOffset: Int, srcStride: Int, length: Int): Double {
    if (length < 2)
        return 0.0
    require(length > 1, { "Data must have at least 2 elements." })
    requirePositiveStride(srcStride)
    val mean = mean(data, srcOffset, srcStride, length)
    var acc = 0.0
    for (i in 0 until length) {
        val v = data[element(srcOffset, srcStride, i)]
        acc += (v - mean).pow(2)
    }
    return sqrt((1.0 / (length - 1)) * acc)
}

fun stddev(data: DoubleArray, srcOffset: Int, length: Int): Double {
    return stddev(data, srcOffset, 1, length)
}

fun stddev(data: DoubleArray): Double {
    return stddev(data, 0, 1, data.size)
}

/**
 * Returns Σ v·p(v). The default weight 1/length turns it into the mean. The default lambda reads
 * length, so it must stay in this parameter list.
 */
inline fun expectedValue(data: DoubleArray, srcOffset: Int, srcStride: Int, length: Int,
                         probabilityFunction: (Double) -> Double = { 1.0 / length }): Double {
    var acc = 0.0
    for (i in 0 until length) {
        val v = data[element(srcOffset, srcStride, i)]
        acc += v * probabilityFunction(v)
    }
    return acc
}

/**
 * Central moment: the deviations use the mean under probabilityFunction, but they are then
 * averaged with uniform 1/length weights.
 */
fun nthMoment(data: DoubleArray, srcOffset: Int,
              srcStride: Int, length: Int,
              moment: Int, probabilityFunction: (Double) -> Double = { 1.0 / length }): Double {
    val temp = DoubleArray(length) { 0.0 }
    val expected = expectedValue(data, srcOffset, srcStride, length,
            probabilityFunction = probabilityFunction)
    for (i in 0 until length) {
        val v = data[element(srcOffset, srcStride, i)]
        temp[i] = (v - expected).pow(moment)
    }
    return expectedValue(temp, 0, 1, length)
}

/**
 * Divides the fourth central moment by the fourth power of the length − 1 standard deviation. A
 * constant signal gives a divisor of 0.
 */
fun kurtosis(data: DoubleArray, srcOffset: Int, srcStride: Int, length: Int,
             probabilityFunction: (Double) -> Double = { 1.0 / length }): Double {
    val stdDev = stddev(data, srcOffset, srcStride, length)
    val fourthMoment = nthMoment(data, srcOffset, srcStride, length,
            moment = 4,
            probabilityFunction = probabilityFunction)
    return fourthMoment / stdDev.pow(4)
}

/**
 * Adds input to output element by element, over the shorter of the two lengths only.
 */
fun signalSumInplace(output: Data, input: Data) {
    val minSize = min(output.length, input.length)
    for (i in 0 until minSize) {
        output[i] = output[i] + input[i]
    }
}

/**
 * When output is at least as long as input, input is tiled. For example, output 5 and input 2 add
 * in0, in1, in0, in1, in0. When output is shorter, only the overlap is added.
 */
fun signalSumInplaceRepeat(output: Data, input: Data) {
    if (output.length < input.length) {
        signalSumInplace(output, input)
        return
    }

    for (i in 0 until output.length) {
        output[i] = output[i] + input[i % input.length]
    }
}

/**
 * Fills output by repeating input cyclically. An empty input makes i % 0 throw
 * ArithmeticException.
 */
fun signalRepeat(output: Data, input: Data, length: Int = output.length) {
    for (i in 0 until length) {
        output[i] = input[i % input.length]
    }
}

fun signalMultiplyInplace(output: Data, multiplier: Data) {
    val minSize = min(output.length, multiplier.length)
    for (i in 0 until minSize) {
        output[i] = output[i] * multiplier[i]
    }
}

inline fun transformInplace(data: Data, length: Int = data.length, transform: (Double) -> Double) {
    for (i in 0 until length) {
        data[i] = transform(data[i])
    }
}

/**
 * Power decibels, 10·log10(v), written in place by default. For example, 100 gives 20. Zero gives
 * negative infinity and negative values give NaN.
 */
fun decibel(src: DoubleArray, srcOffset: Int = 0, srcStride: Int = 1,
            dest: DoubleArray = src,
            destOffset: Int = 0, destStride: Int = 1,
            length: Int = src.size) {
    for (i in 0 until length) {
        val v = src[element(srcOffset, srcStride, i)]
        val decibel = 10 * log10(v)
        dest[element(destOffset, destStride, i)] = decibel
    }
}
/**
 * Returns the array index offset + stride·i, not i, together with the value passed first. Ties
 * keep the earliest. For [9, 3, 9, 7, 9, 5] with offset 1 and stride 2, the result is index 3 and
 * value 7. If every sample is NaN, the index stays −1.
 */
fun maxIndex(data: DoubleArray, offset: Int = 0, stride: Int = 1, length: Int = data.size): MaxIndexDouble {
    require(length > 0, { "length must be > 0." })
    var index = -1
    var maxValue = Double.NEGATIVE_INFINITY
    for (i in 0 until length) {
        val curIndex = element(offset, stride, i)
        val curValue = data[curIndex]
        if (curValue > maxValue) {
            index = curIndex
            maxValue = curValue
        }
    }
    return MaxIndexDouble(maxValue, index)
}

fun maxIndex(data: FloatArray, offset: Int = 0, stride: Int = 1, length: Int = data.size): MaxIndexFloat {
    require(length > 0, { "length must be > 0." })
    var index = -1
    var maxValue = Float.NEGATIVE_INFINITY
    for (i in 0 until length) {
        val curIndex = element(offset, stride, i)
        val curValue = data[curIndex]
        if (curValue > maxValue) {
            index = curIndex
            maxValue = curValue
        }
    }
    return MaxIndexFloat(maxValue, index)
}

fun mean(data: FloatArray, offset: Int, length: Int): Float = mean(data, offset, 1, length)

fun mean(data: FloatArray): Float = mean(data, 0, 1, data.size)

/**
 * Float version of norm, with the same conventions: −1 returns the signed maximum, and positive p
 * returns the p-norm, accumulated in Float.
 */
fun norm(data: FloatArray, offset: Int, stride: Int, length: Int, norm: Int): Float {
    requirePositiveStride(stride);
    if (norm == -1) {
        var max = Float.NEGATIVE_INFINITY;
        for (i in 0 until length) {
            val v = data[element(offset, stride, i)];
            if (v > max)
                max = v;
        }
        return max;
    }

    require(norm > 0, { "Zero norm not supported" });
    var acc = 0.0f;
    for (i in 0 until length) {
        val v = data[element(offset, stride, i)];
        acc += abs(v).pow(norm);
    }
    return acc.pow(1.0f / norm);
}

fun l2normalize(data: FloatArray, srcOffset: Int, srcStride: Int,
                dest: FloatArray,
                destOffset: Int, destStride: Int,
                length: Int) {
    // Unlike the Double overload, this one checks both strides before computing the norm.
    require(srcStride > 0 && destStride > 0, { "stride cannot be negative" });
    val l2norm = norm(data, srcOffset, srcStride, length, 2);
    for (i in 0 until length) {
        val v = data[element(srcOffset, srcStride, i)];
        dest[element(destOffset, destStride, i)] = v / l2norm;
    }
}

fun l2normalize(data: FloatArray, srcOffset: Int, dest: FloatArray,
                destOffset: Int, length: Int) =
        l2normalize(data, srcOffset, 1, dest, destOffset, 1, length);

fun l2normalize(data: FloatArray, dest: FloatArray) {
    require(dest.size >= data.size, { "destination can't fit data" });
    l2normalize(data, 0, 1, dest, 0, 1, data.size);
}

fun l2normalize(data: FloatArray): FloatArray {
    val dest = FloatArray(data.size);
    l2normalize(data, 0, 1, dest, 0, 1, data.size);
    return dest;
}

fun rms(data: FloatArray, offset: Int, stride: Int, length: Int): Float {
    requirePositiveStride(stride);
    var acc = 0.0f;
    for (i in 0 until length) {
        val v = data[element(offset, stride, i)];
        acc += v.pow(2);
    }
    acc /= length;
    return sqrt(acc);
}

fun rms(data: FloatArray, offset: Int, length: Int): Float = rms(data, offset, 1, length);

fun rms(data: FloatArray): Float = rms(data, 0, 1, data.size);

/**
 * Square root of the mean squared successive difference, divided by the length − 1 differences.
 * For [1, 3, 2] the differences are 2 and −1, so the result is sqrt(2.5) ≈ 1.581.
 */
fun rmssd(data: Data): Double {
    require(data.length > 1, { "Data must have at least 2 elements." })
    var sum = 0.0
    for (i in 1 until data.length) {
        val a = data.get(i) - data.get(i - 1)
        sum += a.pow(2)
    }
    sum /= (data.length - 1)
    return sqrt(sum)
}

/**
 * The parameter order is offset, length, stride, while asData receives offset, stride, length.
 */
fun rmssd(data: FloatArray, offset: Int = 0, length: Int = data.size, stride: Int = 1): Double {
    return rmssd(data.asData(offset, stride, length))
}

fun rmssd(data: DoubleArray, offset: Int = 0, length: Int = data.size, stride: Int = 1): Double {
    return rmssd(data.asData(offset, stride, length))
}

/**
 * Same packed-buffer scheme as the Double diff, but without a shift option: result i always goes
 * to position i.
 */
fun diff(data: FloatArray, srcOffset: Int, srcStride: Int, dest: FloatArray,
         destOffset: Int, destStride: Int, length: Int, n: Int) {
    requirePositiveStride(srcStride);
    requirePositiveStride(destStride);
    require(n > 0, { "can only do positive n diffs" });

    // temp keeps every order of differences packed one after another, the raw samples last
    val temp = FloatArray(consecutiveSum(n + 1) - 1);
    val tempOffset = consecutiveSum(n) - 1;
    for (i in 0 until (length - n)) {
        for (k in 0..n)
            temp[tempOffset + k] = data[element(srcOffset, srcStride, i + k)];

        for (j in n downTo 2) {
            val tempSrcOffset = consecutiveSum(j) - 1;
            val tempDestOffset = consecutiveSum(j - 1) - 1;
            for (k in 0 until j) {
                val a = temp[tempSrcOffset + k];
                val b = temp[tempSrcOffset + k + 1];
                temp[tempDestOffset + k] = b - a;
            }
        }

        dest[element(destOffset, destStride, i)] = temp[1] - temp[0];
    }
}

fun diff(data: FloatArray, srcOffset: Int, dest: FloatArray,
         destOffset: Int, length: Int, n: Int) {
    diff(data, srcOffset, 1, dest, destOffset, 1, length, n);
}

fun diff(data: FloatArray, dest: FloatArray, n: Int) {
    diff(data, 0, 1, dest, 0, 1, data.size, n);
}

fun diff(data: FloatArray, n: Int): FloatArray {
    // The array holds data.size − 1 values. For n above 1, only the first size − n values are
    // written.
    val dest = FloatArray(data.size - 1);
    diff(data, 0, 1, dest, 0, 1, data.size, n);
    return dest;
}

/**
 * Unlike the Double version, fewer than two samples throw here instead of returning 0.
 */
fun stddev(data: FloatArray, srcOffset: Int, srcStride: Int, length: Int): Float {
    require(length > 1, { "Data must have at least 2 elements." })
    requirePositiveStride(srcStride)
    val mean = mean(data, srcOffset, srcStride, length)
    var acc = 0.0f;
    for (i in 0 until length) {
        val v = data[element(srcOffset, srcStride, i)]
        acc += (v - mean).pow(2)
    }
    return sqrt((1.0f / (length - 1)) * acc)
}

fun stddev(data: FloatArray, srcOffset: Int, length: Int): Float =
        stddev(data, srcOffset, 1, length)

fun stddev(data: FloatArray): Float = stddev(data, 0, 1, data.size)

/**
 * Rejects zero as well as negative strides.
 */
private fun requirePositiveStride(stride: Int) {
    require(stride > 0, { "stride cannot be negative" })
}

/**
 * Cubic Hermite basis. h00 and h01 weight the two end values, and h10 and h11 weight the two
 * tangents, so the curve passes through y[mi] at t = 0 and through y[mi+1] at t = 1.
 */
private fun h00(t: Double) = 2 * t.pow(3) - 3 * t.pow(2) + 1
private fun h10(t: Double) = t.pow(3) - 2 * t.pow(2) + t
private fun h01(t: Double) = -2 * t.pow(3) + 3 * t.pow(2)
private fun h11(t: Double) = t.pow(3) - t.pow(2)
